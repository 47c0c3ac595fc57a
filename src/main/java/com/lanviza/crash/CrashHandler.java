package com.lanviza.crash;

/**
 * Wraps the default uncaught-exception handler: the listener hears the crash first, then the
 * handler that was installed before runs as usual.
 */
public final class CrashHandler {

    private static CrashListener listener;
    private static Thread.UncaughtExceptionHandler previous;

    private static final Thread.UncaughtExceptionHandler HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            try {
                if (listener != null) {
                    listener.onCrash(thread, exception);
                }
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, exception);
                }
            }
        }
    };

    /**
     * Installing again only replaces the listener, so the handler never wraps itself.
     */
    public static synchronized void install(CrashListener crashListener) {
        listener = crashListener;
        if (!isInstalled()) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(HANDLER);
        }
    }

    public static synchronized void uninstall() {
        if (isInstalled()) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        listener = null;
        previous = null;
    }

    public static boolean isInstalled() {
        return Thread.getDefaultUncaughtExceptionHandler() == HANDLER;
    }
}
