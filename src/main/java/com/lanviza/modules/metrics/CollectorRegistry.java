package com.lanviza.modules.metrics;

import java.util.Arrays;
import java.util.List;

/**
 * The names of the collectors this SDK has, sent with the start-session request.
 */
public class CollectorRegistry {

    private static final List<String> NAMES = Arrays.asList("memory", "process", "phoneState", "wifi",
            "networkStats", "system", "connectivity", "sensor", "location");

    public List<String> getNames() {
        return NAMES;
    }
}
