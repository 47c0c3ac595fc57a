package com.lanviza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The options given to begin, read with defaults, plus the state of the recording calls. The
 * options use the same names as the server's option tokens (e.g. "screenshots" = false) and then
 * override them, next to "enableCrashReporter", "enableFeedbackForm" and "userId".
 */
public class SessionOptions {

    private final Map<String, Object> options = new HashMap<>();
    private final Set<String> sessionProperties = new HashSet<>();
    private final List<String> recordings = new ArrayList<>();
    private boolean recording;
    private float sampleRate = 1f;

    public synchronized void setOptions(Map o) {
        options.clear();
        if (o != null) {
            options.putAll(o);
        }
    }

    /**
     * Takes a Boolean or its text form.
     */
    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        Object value = options.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null ? Boolean.parseBoolean(value.toString()) : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public synchronized String getString(String key, String defaultValue) {
        Object value = options.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    public synchronized void startRecording() {
        recording = true;
    }

    public synchronized void stopRecording() {
        recording = false;
    }

    public synchronized void setSessionProperty(String key) {
        sessionProperties.add(key);
    }

    public synchronized void removeSessionProperty(String key) {
        sessionProperties.remove(key);
    }

    /**
     * Kept while recording, for the given share of the calls (the sample rate).
     */
    public synchronized void recordEvent(String tag, String key, float value) {
        if (recording && Math.random() < sampleRate) {
            recordings.add(tag + "/" + key + "=" + value);
        }
    }

    public synchronized void addEvent(String name) {
        if (recording) {
            recordings.add(name);
        }
    }

    public synchronized void flushRecordings() {
        recordings.clear();
    }

    public synchronized void resetRecording() {
        recording = false;
        recordings.clear();
        sessionProperties.clear();
    }

    public synchronized void setSampleRate(float rate) {
        sampleRate = rate;
    }
}
