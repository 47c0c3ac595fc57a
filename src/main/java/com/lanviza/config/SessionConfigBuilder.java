package com.lanviza.config;

import android.content.Context;

import com.lanviza.SessionOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the {@link SessionConfig} from the server's option tokens: a token "name" switches that
 * flag on, a token "name=value" sets that value. An option of the same name given to begin
 * overrides the token.
 */
public class SessionConfigBuilder {

    private final SessionOptions options;

    public SessionConfigBuilder(Context context, SessionOptions options) {
        this.options = options;
    }

    public SessionConfig build(String[] tokens) {
        Map<String, String> values = new HashMap<>();
        for (String token : tokens) {
            String t = token.trim();
            int equals = t.indexOf('=');
            if (equals < 0) {
                values.put(t, "true");
            } else {
                values.put(t.substring(0, equals).trim(), t.substring(equals + 1).trim());
            }
        }

        SessionConfig config = new SessionConfig();
        config.screenshots = flag(values, "screenshots");
        config.logcat = flag(values, "logcat");
        config.memory = flag(values, "memory");
        config.sensors = flag(values, "sensors");
        config.activityManager = flag(values, "activity-manager");
        config.phoneSignal = flag(values, "phone");
        config.wifi = flag(values, "wifi");
        config.networkStats = flag(values, "network-stats");
        config.location = flag(values, "location");
        config.recordInBackground = flag(values, "record-in-background");
        config.shakeFeedback = flag(values, "shake-feedback");
        config.viewHierarchy = flag(values, "view-hierarchy");
        config.textCapture = flag(values, "text-capture");
        config.webViewCapture = flag(values, "webview");
        config.surfaceCapture = flag(values, "surface");
        config.adDetection = flag(values, "ads");
        config.networkRestricted = flag(values, "network-restricted");
        config.maxSessionLength = Long.parseLong(value(values, "max-session-length", config.maxSessionLength));
        config.screenshotInterval = Long.parseLong(value(values, "screenshot-interval", config.screenshotInterval));
        config.screenshotQuality = Integer.parseInt(value(values, "screenshot-quality", config.screenshotQuality));
        config.screenshotScale = Float.parseFloat(value(values, "screenshot-scale", config.screenshotScale));
        return config;
    }

    private boolean flag(Map<String, String> values, String name) {
        return options.getBoolean(name, Boolean.parseBoolean(values.get(name)));
    }

    private String value(Map<String, String> values, String name, Object defaultValue) {
        String token = values.get(name);
        return options.getString(name, token != null ? token : String.valueOf(defaultValue));
    }
}
