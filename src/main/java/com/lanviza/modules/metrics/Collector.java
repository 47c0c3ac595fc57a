package com.lanviza.modules.metrics;

import com.lanviza.event.Event;
import com.lanviza.queue.EventQueue;

import java.util.Map;

/**
 * A metric source that {@link PeriodicTask} samples every second. The event codes of all metric
 * events (and of the tap events of ViewTracker) are kept here; the properties are listed at each
 * collector.
 */
public abstract class Collector {

    public static final int MEMORY = 40;
    public static final int PROCESS = 41;
    public static final int PHONE_STATE = 42;
    public static final int WIFI = 43;
    public static final int NETWORK_STATS = 44;
    public static final int SYSTEM = 45;
    public static final int CONNECTIVITY = 46;
    public static final int SENSOR = 47;
    public static final int LOCATION = 48;
    /** A tap on a view: viewId, class, x, y (on screen). */
    public static final int TAP = 49;

    protected final EventQueue queue;

    protected Collector(EventQueue queue) {
        this.queue = queue;
    }

    public abstract void collect();

    protected void queue(int code, Map properties) {
        queue.addEvent(new Event(code, properties));
    }
}
