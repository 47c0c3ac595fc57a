package com.lanviza.modules.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.core.SessionModule;
import com.lanviza.lifecycle.SessionContext;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's user: an id (kept in the preferences for later sessions), attributes and identity.
 * A new user id (event 26) and each attribute (event 27) go to the session.
 */
public class UserModule extends SessionModule {

    private static final String USER_ID = "userId";

    private final SessionContext session;
    private final JSONObject attributes = new JSONObject();
    private final JSONObject identity = new JSONObject();
    private SharedPreferences preferences;
    private String userId;

    public UserModule(SessionContext session) {
        this.session = session;
    }

    @Override
    public synchronized void onSessionStarting(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void onSessionSettings(Context context, JSONObject settings) {
        // A user id set in this process wins over the one stored for the device.
        if (userId == null) {
            userId = preferences.getString(USER_ID, null);
        } else {
            preferences.edit().putString(USER_ID, userId).apply();
        }
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void setUserId(String id) {
        userId = id;
        if (preferences != null) {
            preferences.edit().putString(USER_ID, id).apply();
        }
        session.getEventQueue().addEvent(26, USER_ID, id);
    }

    /**
     * @return whether the attribute was kept
     */
    public synchronized boolean setAttribute(String key, String value) {
        try {
            attributes.put(key, value);
        } catch (JSONException e) {
            return false;
        }
        session.getEventQueue().addEvent(27, key, value);
        return true;
    }

    public synchronized JSONObject getAttributes() {
        return attributes;
    }

    public synchronized void setIdentity(String attribute, Map with) {
        try {
            identity.put(attribute, new JSONObject(with));
        } catch (JSONException e) {
            // a null attribute name is not kept
        }
    }

    /**
     * The identity as JSON text, null while empty.
     */
    public synchronized String getIdentity() {
        return identity.length() == 0 ? null : identity.toString();
    }
}
