package com.lanviza.modules.metrics;

import android.util.Log;

import com.lanviza.Constants;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples every collector on each run unless paused.
 */
public class PeriodicTask extends TimerTask {

    private final List<Collector> collectors = new CopyOnWriteArrayList<Collector>();
    private volatile boolean paused = false;

    public void add(Collector collector) {
        collectors.add(collector);
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }
        for (Collector collector : collectors) {
            try {
                collector.collect();
            } catch (Exception e) {
                // one failing source does not stop the others
                Log.d(Constants.TAG, "Collector failed: " + collector.getClass().getSimpleName(), e);
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void stop() {
        cancel();
        collectors.clear();
    }
}
