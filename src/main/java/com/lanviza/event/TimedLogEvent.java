package com.lanviza.event;

import com.lanviza.common.data.Properties;

public class TimedLogEvent extends Event {


    private static final String LEVEL_KEY = "level";
    private static final String TEXT_KEY = "text";
    private static final String TAG_KEY = "tag";

    public TimedLogEvent(double timestamp, String level, String tag, String text) {
        // Same keys as LogEvent; only the event code passed here differs, 29 instead of 1.
        super(29);
        Properties p = new Properties();
        p.put(LEVEL_KEY, level);
        p.put(TAG_KEY, tag);
        p.put(TEXT_KEY, text);
        setProperties(p);
        setTimestamp(timestamp);
    }
}
