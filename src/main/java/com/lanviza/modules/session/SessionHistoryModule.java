package com.lanviza.modules.session;

import com.lanviza.core.SessionModule;
import com.lanviza.lifecycle.SessionContext;

/**
 * Registered with the other modules; it has no work of its own yet.
 */
public class SessionHistoryModule extends SessionModule {

    public SessionHistoryModule(SessionContext session) {
    }
}
