package com.lanviza.modules.logs;

import java.io.IOException;

/**
 * Reads the device log on its own thread and hands each line to the listener. Lines read while
 * paused are dropped.
 */
public abstract class LogReader implements Runnable {

    protected final LogListener listener;
    protected volatile boolean running = false;
    protected volatile boolean paused = false;
    private Thread thread;

    protected LogReader(LogListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        thread = new Thread(this, "lanviza-log-reader");
        thread.setDaemon(true);
        thread.start();
    }

    public void shutdown() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void pauseReading() {
        paused = true;
    }

    public void resumeReading() {
        paused = false;
    }

    /**
     * Reads until shut down; when the source fails or ends first, the listener hears of it.
     */
    @Override
    public void run() {
        try {
            read();
        } catch (IOException ignored) {
        }
        if (running) {
            running = false;
            listener.onReaderFailed();
        }
    }

    protected abstract void read() throws IOException;
}
