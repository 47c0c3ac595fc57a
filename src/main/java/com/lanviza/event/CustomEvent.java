package com.lanviza.event;

import com.lanviza.common.data.Properties;

public class CustomEvent extends Event {

    public CustomEvent(int customKey) {
        super(16);
        Properties p = new Properties();
        // A customKey of 16 or 2 cannot be told apart from CrashEvent or PingEvent.
        p.put("type", customKey);
        setProperties(p);
    }

}
