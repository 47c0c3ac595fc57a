package com.lanviza;

/**
 * Hears how the session and the auto update go.
 */
public interface SessionStateListener {

    void onSessionStarted(String sessionUrl);

    void onSessionFailed();

    void onSessionStopped();

    /**
     * @param seconds the maximum session length that was reached
     */
    void onSessionLengthReached(long seconds);

    void onAutoUpdateAvailable(String version);

    void onNoAutoUpdateAvailable();

    void onAutoUpdateDismissed();

    void onAutoUpdateDownloadStarted();

    void onAutoUpdateDownloadCompleted();

    void onAutoUpdateDownloadFailed();
}
