package com.lanviza.modules.metrics.collectors;

import android.os.Process;
import android.os.SystemClock;

import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The app process: CPU time used since the previous sample (ms), live threads and device uptime
 * (ms).
 */
public class SystemModule extends Collector {

    private long lastCpuTime = Process.getElapsedCpuTime();

    public SystemModule(EventQueue queue) {
        super(queue);
    }

    @Override
    public void collect() {
        long cpuTime = Process.getElapsedCpuTime();
        Map props = new HashMap(4);
        props.put("cpu", cpuTime - lastCpuTime);
        props.put("threads", Thread.activeCount());
        props.put("uptime", SystemClock.elapsedRealtime());
        lastCpuTime = cpuTime;
        queue(SYSTEM, props);
    }
}
