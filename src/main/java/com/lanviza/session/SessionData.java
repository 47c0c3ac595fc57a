package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.util.DeviceInfo;

import org.json.JSONObject;

/**
 * What a start-session answer leaves for later sessions, kept in the preferences
 * "lanviza.preferences": the option tokens ("options"), the tester id ("testerId") and secret,
 * the app build the last session ran ("buildId", the version code), and the user id per device.
 */
public class SessionData {

    private static final String PREFERENCES = "lanviza.preferences";

    private final SharedPreferences preferences;
    private final int storedBuildId;
    private final int buildId;
    private final String options;

    public SessionData(Context context, JSONObject response, String endpointUrl) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        storedBuildId = preferences.getInt("buildId", -1);
        buildId = DeviceInfo.getVersionCode(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (storedBuildId == -1) {
            editor.putInt("buildId", buildId);
        }
        if (response.has("options")) {
            editor.putString("options", response.optString("options"));
        }
        editor.apply();
        options = preferences.getString("options", null);
    }

    /**
     * The option tokens, comma separated: this answer's, else the last ones stored.
     */
    public String getOptions() {
        return options;
    }

    public int getBuildId() {
        return buildId;
    }

    /**
     * The build of the previous session, -1 when none was stored before this one.
     */
    public int getStoredBuildId() {
        return storedBuildId;
    }

    public void setStoredBuildId(int id) {
        preferences.edit().putInt("buildId", id).apply();
    }

    public int getTesterId() {
        return preferences.getInt("testerId", 0);
    }

    public void setCredentials(int testerId, String secret) {
        preferences.edit().putInt("testerId", testerId).putString("secret", secret).apply();
    }

    /**
     * The user id last used on the device with this Android id.
     */
    public String lookupUserId(String androidId) {
        return preferences.getString("userId." + androidId, null);
    }

    /**
     * Makes the id the stored user id, which the user module reads when the session starts.
     */
    public void applyUserId(String userId) {
        preferences.edit().putString("userId", userId).apply();
    }

    public void saveSession(String token, String androidId) {
        SharedPreferences.Editor editor = preferences.edit().putString("sessionToken", token);
        String userId = preferences.getString("userId", null);
        if (userId != null) {
            editor.putString("userId." + androidId, userId);
        }
        editor.apply();
    }
}
