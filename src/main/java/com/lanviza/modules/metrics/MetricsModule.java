package com.lanviza.modules.metrics;

import com.lanviza.core.SessionModule;
import com.lanviza.lifecycle.SessionContext;

/**
 * Registered with the other modules; the metrics themselves run in the session's PeriodicTask.
 */
public class MetricsModule extends SessionModule {

    public MetricsModule(SessionContext session) {
    }
}
