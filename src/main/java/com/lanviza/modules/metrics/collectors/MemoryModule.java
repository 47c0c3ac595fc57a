package com.lanviza.modules.metrics.collectors;

import android.os.Debug;

import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's memory in bytes: Java heap used / total / max, native heap allocated.
 */
public class MemoryModule extends Collector {

    public MemoryModule(EventQueue queue) {
        super(queue);
    }

    @Override
    public void collect() {
        Runtime runtime = Runtime.getRuntime();
        Map props = new HashMap(4);
        props.put("used", runtime.totalMemory() - runtime.freeMemory());
        props.put("total", runtime.totalMemory());
        props.put("max", runtime.maxMemory());
        props.put("native", Debug.getNativeHeapAllocatedSize());
        queue(MEMORY, props);
    }
}
