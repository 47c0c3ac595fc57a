package com.lanviza.crash;

/**
 * Told about an uncaught exception before the previous handler ends the process.
 */
public interface CrashListener {

    void onCrash(Thread thread, Throwable exception);
}
