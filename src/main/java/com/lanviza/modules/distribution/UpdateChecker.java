package com.lanviza.modules.distribution;

import com.lanviza.DistributionStatusListener;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.lifecycle.SessionContext;
import com.lanviza.network.http.HttpClient;
import com.lanviza.util.Keys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the service whether a newer build of the app than the running one exists.
 */
public class UpdateChecker {

    private final SessionContext sessionContext;
    private final HttpClient client;

    public UpdateChecker(SessionContext sessionContext, HttpClient client) {
        this.sessionContext = sessionContext;
        this.client = client;
    }

    /**
     * The answer is {"status":"ok","updateAvailable":true|false, "version", "url"} or
     * {"status":"fail","message"}.
     */
    public void check(String token, final DistributionStatusListener listener) {
        RequestParams params = new RequestParams();
        params.put(Keys.APP_TOKEN, token);
        params.put("platform", sessionContext.getPlatform());
        params.put("bundleVersion", sessionContext.getBundleVersion());
        params.put("bundleShortVersion", sessionContext.getBundleShortVersion());
        params.put("bundleIdentifier", sessionContext.getBundleIdentifier());
        params.put("testerId", sessionContext.getTesterId());

        client.checkForUpdate(params, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject answer = new JSONObject(content);
                    if (!"ok".equals(answer.getString("status"))) {
                        listener.onError(answer.optString("message", "Update check failed"));
                    } else if (answer.optBoolean("updateAvailable")) {
                        listener.onUpdateAvailable(answer);
                    } else {
                        listener.onNoUpdateAvailable();
                    }
                } catch (JSONException e) {
                    listener.onError("Unreadable answer: " + content);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                listener.onError(content != null ? content : String.valueOf(error));
            }
        });
    }
}
