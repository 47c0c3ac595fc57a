package com.lanviza;

import android.content.Context;

import com.lanviza.session.SessionManager;

/**
 * Public entry point: one {@link SessionManager} per process.
 */
public final class LanviZa {

    private static SessionManager instance;

    /**
     * Decides which log lines become session events, after the built-in filter has accepted them.
     */
    public interface LogEventFilter {
        boolean accept(String level, String tag, String message);
    }

    public static SessionManager begin(Context context, String token) {
        SessionManager manager = getInstance();
        manager.begin(context, token);
        return manager;
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }
}
