package com.lanviza.modules.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.core.SessionModule;

import org.json.JSONObject;

/**
 * Answers whether the device is online, and when the last session started.
 */
public class SessionInfoModule extends SessionModule {

    private static final String LAST_SESSION_TIME = "lastSessionTime";

    public boolean hasNetworkAccess(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Milliseconds since the epoch, 0 when no session has started yet.
     */
    public long getLastSessionTime(Context context) {
        return preferences(context).getLong(LAST_SESSION_TIME, 0);
    }

    @Override
    public void onSessionSettings(Context context, JSONObject settings) {
        preferences(context).edit().putLong(LAST_SESSION_TIME, System.currentTimeMillis()).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
    }
}
