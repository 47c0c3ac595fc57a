package com.lanviza.event;

import com.lanviza.common.data.Properties;

public class PingEvent extends Event {

    public PingEvent() {
        super(16);
        Properties p = new Properties();
        // Same code 16 as CrashEvent and CustomEvent; "type" 2 marks a ping.
        p.put("type", 2);
        setProperties(p);
    }

}
