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
     * Copies the file into the uploads folder; the copy is what gets sent.
     */
    public static void enqueue(File file, String filesDir) {
        File dir = new File(filesDir, "uploads");
        dir.mkdirs();
        try {
            InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(new File(dir, file.getName()));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            Log.e(Constants.TAG, "Could not queue " + file + " for upload", e);
        }
    }

    public static void send(String filesDir, HttpClient client) {
        File[] files = new File(filesDir, "uploads").listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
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
}
