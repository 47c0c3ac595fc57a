package com.lanviza.event;

import com.lanviza.common.data.Properties;

public class LogEvent extends Event {


    private static final String LEVEL_KEY = "level";
    private static final String TEXT_KEY = "text";
    private static final String TAG_KEY = "tag";

    public LogEvent(double timestamp, String level, String tag, String text) {
        // Same property keys as TimedLogEvent, which passes code 29 instead of 1.
        super(1);
        Properties p = new Properties();
        p.put(LEVEL_KEY, level);
        p.put(TAG_KEY, tag);
        p.put(TEXT_KEY, text);
        setProperties(p);
        setTimestamp(timestamp);
    }
}
