package com.lanviza.event;

import com.lanviza.common.data.Properties;

public class CrashEvent extends Event {

    public CrashEvent(int reason) {
        // Code 16 is shared with CustomEvent and PingEvent; the "type" property tells them apart.
        super(16);
        Properties p = new Properties();
        p.put("type", 16);
        p.put("reason", reason);
        setProperties(p);
    }

}
