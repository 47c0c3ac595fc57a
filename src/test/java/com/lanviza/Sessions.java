package com.lanviza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.session.SessionManager;
import com.lanviza.stub.SessionService;
import com.nornelin.glassgallery.TestMainApplication;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Waits for what the SDK does against the service stand-in, idling the app's main looper meanwhile.
 */
public final class Sessions {

    private Sessions() {
    }

    public static SessionService service() {
        return TestMainApplication.service;
    }

    /**
     * Ends the session of the app's start and begins a new one, which takes the options the test
     * has just given the stand-in.
     */
    public static SessionManager begin() {
        SessionManager manager = LanviZa.getInstance();
        awaitToken(manager);
        manager.stop();
        return LanviZa.begin(RuntimeEnvironment.getApplication(), TestMainApplication.APP_TOKEN);
    }

    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The session token, the last part of the session url the stand-in gives. */
    public static String token(SessionManager manager) {
        String url = manager.getSessionUrl();
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    public static String awaitToken(SessionManager manager) {
        idleUntil(() -> token(manager) != null);
        return token(manager);
    }

    /** Waits for an event the stand-in received in a batch of that session. */
    public static JSONObject awaitEvent(String token, Predicate<JSONObject> match) {
        JSONObject[] found = new JSONObject[1];
        idleUntil(() -> (found[0] = find(token, match)) != null);
        return found[0];
    }

    public static Predicate<JSONObject> type(int type) {
        return e -> e.optInt("code") == 16 && e.optJSONObject("properties").optInt("type") == type;
    }

    private static JSONObject find(String token, Predicate<JSONObject> match) {
        try {
            for (SessionService.Received batch : service().received("session/events")) {
                if (token.equals(batch.sessionToken)) {
                    JSONArray events = new JSONArray(batch.params.get("events"));
                    for (int i = 0; i < events.length(); i++) {
                        if (match.test(events.getJSONObject(i))) {
                            return events.getJSONObject(i);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
