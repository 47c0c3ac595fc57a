package com.lanviza.crash;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.network.http.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reports are written to <filesDir>/crashes first, since the process may die before the
 * upload ends, and each file is deleted once the service has accepted it.
 */
public class CrashReporter {

    private final HttpClient client;
    private final File dir;

    public CrashReporter(HttpClient client, String filesDir) {
        this.client = client;
        this.dir = new File(filesDir, "crashes");
    }

    public void report(String sessionToken, Map params) {
        try {
            JSONObject report = new JSONObject(params);
            report.put("sessionToken", sessionToken);
            dir.mkdirs();
            File file = new File(dir, "crash-" + System.currentTimeMillis() + ".json");
            OutputStream out = new FileOutputStream(file);
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
            send(file);
        } catch (IOException | JSONException e) {
            Log.e(Constants.TAG, "Could not store crash report", e);
        }
    }

    /**
     * Sends the reports a previous run stored and could not send.
     */
    public void sendPending() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                send(file);
            } catch (IOException | JSONException e) {
                Log.e(Constants.TAG, "Could not read crash report " + file, e);
            }
        }
    }

    private void send(final File file) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();

        JSONObject report = new JSONObject(bytes.toString("UTF-8"));
        RequestParams params = new RequestParams();
        for (Iterator<String> keys = report.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!report.isNull(key)) {
                params.put(key, report.getString(key));
            }
        }
        client.sendCrashReport(params, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                file.delete();
            }
        });
    }
}
