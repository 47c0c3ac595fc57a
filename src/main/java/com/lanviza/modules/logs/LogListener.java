package com.lanviza.modules.logs;

public interface LogListener {

    /**
     * One log line; timestamp in milliseconds since the epoch, level a letter (V, D, I, W, E, F).
     */
    void onLog(long timestamp, String level, String tag, String message);

    /**
     * The reader stopped because its source could not be read.
     */
    void onReaderFailed();
}
