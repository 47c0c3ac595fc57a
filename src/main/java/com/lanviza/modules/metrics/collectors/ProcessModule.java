package com.lanviza.modules.metrics.collectors;

import android.app.ActivityManager;

import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's memory as the activity manager sees it (bytes) and the app's memory class (MB).
 */
public class ProcessModule extends Collector {

    private final ActivityManager activityManager;

    public ProcessModule(EventQueue queue, ActivityManager activityManager) {
        super(queue);
        this.activityManager = activityManager;
    }

    @Override
    public void collect() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        Map props = new HashMap(4);
        props.put("availMem", info.availMem);
        props.put("totalMem", info.totalMem);
        props.put("lowMemory", info.lowMemory);
        props.put("memoryClass", activityManager.getMemoryClass());
        queue(PROCESS, props);
    }
}
