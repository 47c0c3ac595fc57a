package com.lanviza.modules.capture;

/**
 * The time between screenshots: the configured interval, stretched when capturing gets slow so
 * that capturing (which runs on the main thread) takes at most a tenth of the time.
 */
public class CaptureTimer {

    static final int FACTOR = 10;

    private final long baseInterval;
    private long recentCaptureTime = 0;

    public CaptureTimer(long intervalMs) {
        this.baseInterval = intervalMs;
    }

    /**
     * Keeps a running average that gives the newest capture a quarter of the weight.
     */
    public synchronized void recordCaptureTime(long ms) {
        recentCaptureTime = recentCaptureTime == 0 ? ms : (recentCaptureTime * 3 + ms) / 4;
    }

    public synchronized long getInterval() {
        return Math.max(baseInterval, FACTOR * recentCaptureTime);
    }
}
