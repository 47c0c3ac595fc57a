package com.lanviza.modules.tracking;

import com.lanviza.core.SessionModule;
import com.lanviza.lifecycle.SessionContext;

/**
 * Registered with the other modules; it has no work of its own yet.
 */
public class TrackingModule extends SessionModule {

    public TrackingModule(SessionContext session) {
    }
}
