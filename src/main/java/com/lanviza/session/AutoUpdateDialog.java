package com.lanviza.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.control.CaptureBlocker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Offers the newer build named in a code 101 answer ({@code version}, download {@code url}).
 * The offer stays "visible" across activity pauses, which only take the dialog window away, until
 * the user closes it or starts the download.
 */
public class AutoUpdateDialog {

    /** onClosed codes, as SessionManager reads them. */
    public static final int CLOSED = 2;
    public static final int CANCELLED = 3;
    public static final int DOWNLOAD_FAILED = 4;

    public interface Listener {
        void onClosed(int code);

        void onDownloadStarted();

        void onDownloadCompleted();
    }

    private final Listener listener;
    private String version;
    private String url;
    private boolean visible;
    private AlertDialog dialog;

    public AutoUpdateDialog(Listener listener) {
        this.listener = listener;
    }

    public void setUpdateInfo(JSONObject info) {
        version = info.optString("version");
        url = info.optString("url");
    }

    public String getVersion() {
        return version;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Without an activity the offer waits for the next resumed one.
     */
    public void show(final Activity activity) {
        visible = true;
        dismiss();
        if (activity == null) {
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("Version " + version + " of this app is available.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        visible = false;
                        download(activity);
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        close(CLOSED);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        close(CANCELLED);
                    }
                })
                .show();
        CaptureBlocker.blockWhileShown(dialog);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void close(int code) {
        visible = false;
        dialog = null;
        listener.onClosed(code);
    }

    private void download(final Activity activity) {
        listener.onDownloadStarted();
        final File file = new File(activity.getExternalFilesDir(null), "update-" + version + ".apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadCompleted();
                            Intent install = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(install);
                        }
                    });
                } catch (IOException e) {
                    Log.e(Constants.TAG, "Update download from " + url + " failed", e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onClosed(DOWNLOAD_FAILED);
                        }
                    });
                }
            }
        }, "lanviza-update-download").start();
    }
}
