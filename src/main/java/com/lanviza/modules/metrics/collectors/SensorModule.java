package com.lanviza.modules.metrics.collectors;

import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values pushed in through {@link #record}; each sample queues those recorded since the last one
 * as "samples": [[t, value], ...].
 */
public class SensorModule extends Collector {

    private final List<long[]> samples = new ArrayList<long[]>();

    public SensorModule(EventQueue queue) {
        super(queue);
    }

    public synchronized void record(long t, int value) {
        samples.add(new long[]{t, value});
    }

    @Override
    public synchronized void collect() {
        if (!samples.isEmpty()) {
            Map props = new HashMap(1);
            props.put("samples", new ArrayList<long[]>(samples));
            samples.clear();
            queue(SENSOR, props);
        }
    }
}
