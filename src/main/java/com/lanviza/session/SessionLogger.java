package com.lanviza.session;

import com.lanviza.Constants;
import com.lanviza.event.LogEvent;
import com.lanviza.queue.EventQueue;

/**
 * Puts the app's own messages into the session as info log events.
 */
public class SessionLogger {

    private EventQueue eventQueue;

    public void setEventQueue(EventQueue queue) {
        this.eventQueue = queue;
    }

    public void log(String message) {
        if (eventQueue != null) {
            eventQueue.addEvent(new LogEvent(System.currentTimeMillis() / 1000.0, "I", Constants.TAG, message));
        }
    }
}
