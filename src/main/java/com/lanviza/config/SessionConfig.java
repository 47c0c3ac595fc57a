package com.lanviza.config;

/**
 * What the session records, as {@link SessionConfigBuilder} worked it out from the server's
 * option tokens and the user's options.
 */
public class SessionConfig {

    boolean screenshots;
    boolean logcat;
    boolean memory;
    boolean sensors;
    boolean activityManager;
    boolean phoneSignal;
    boolean wifi;
    boolean networkStats;
    boolean location;
    boolean recordInBackground;
    boolean shakeFeedback;
    boolean viewHierarchy;
    boolean textCapture;
    boolean webViewCapture;
    boolean surfaceCapture;
    boolean adDetection;
    boolean networkRestricted;
    /** Milliseconds; -1 is no limit. */
    long maxSessionLength = -1;
    /** Milliseconds between screenshots. */
    long screenshotInterval = 1000;
    /** JPEG quality, 0-100. */
    int screenshotQuality = 50;
    /** Factor applied to the screen size. */
    float screenshotScale = 0.5f;

    SessionConfig() {
    }

    public boolean isScreenshotsEnabled() {
        return screenshots;
    }

    public boolean isLogcatEnabled() {
        return logcat;
    }

    public boolean isMemoryEnabled() {
        return memory;
    }

    public boolean isSensorsEnabled() {
        return sensors;
    }

    public boolean isActivityManagerEnabled() {
        return activityManager;
    }

    public boolean isPhoneSignalEnabled() {
        return phoneSignal;
    }

    public boolean isWifiEnabled() {
        return wifi;
    }

    public boolean isNetworkStatsEnabled() {
        return networkStats;
    }

    public boolean isLocationEnabled() {
        return location;
    }

    public boolean isRecordInBackgroundEnabled() {
        return recordInBackground;
    }

    public boolean isShakeFeedbackEnabled() {
        return shakeFeedback;
    }

    public boolean isViewHierarchyEnabled() {
        return viewHierarchy;
    }

    public boolean isTextCaptureEnabled() {
        return textCapture;
    }

    public boolean isWebViewCaptureEnabled() {
        return webViewCapture;
    }

    public boolean isSurfaceCaptureEnabled() {
        return surfaceCapture;
    }

    public boolean isAdDetectionEnabled() {
        return adDetection;
    }

    public boolean isNetworkRestricted() {
        return networkRestricted;
    }

    public long getMaxSessionLength() {
        return maxSessionLength;
    }

    public long getScreenshotInterval() {
        return screenshotInterval;
    }

    public int getScreenshotQuality() {
        return screenshotQuality;
    }

    public float getScreenshotScale() {
        return screenshotScale;
    }
}
