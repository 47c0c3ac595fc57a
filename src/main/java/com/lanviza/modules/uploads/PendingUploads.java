package com.lanviza.modules.uploads;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.network.http.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files to upload wait in <filesDir>/uploads until the service has accepted them, so a file that
 * could not be sent goes out on a later start.
 */
public final class PendingUploads {

    /**
     * Copies the file into the uploads folder and returns the copy, which is what gets sent.
     */
    public static File enqueue(File file, String filesDir) {
        File dir = new File(filesDir, "uploads");
        dir.mkdirs();
        File copy = new File(dir, file.getName());
        try {
            InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            Log.e(Constants.TAG, "Could not queue " + file + " for upload", e);
        }
        return copy;
    }

    public static void send(String filesDir, HttpClient client) {
        File[] files = new File(filesDir, "uploads").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            send(file, client);
        }
    }

    /**
     * Sends one file of the uploads folder; it is deleted once the service has taken it.
     */
    public static void send(final File file, HttpClient client) {
        try {
            RequestParams params = new RequestParams();
            params.putFile("file", file);
            client.uploadFile(params, new ResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    file.delete();
                }
            });
        } catch (IOException e) {
            Log.e(Constants.TAG, "Could not upload " + file, e);
        }
    }
}
