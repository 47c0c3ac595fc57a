package com.lanviza.control;

/**
 * Holds screenshots back while the SDK's own UI (feedback form, update dialog) is on screen.
 */
public class CaptureBlocker {

    private static volatile boolean blocking = false;

    public static boolean isBlocking() {
        return blocking;
    }

    public static void setBlocking(boolean block) {
        blocking = block;
    }
}
