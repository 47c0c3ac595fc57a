package com.lanviza.event;

import com.lanviza.common.data.Properties;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One session event: a code, its properties and a timestamp in seconds. Unless set, the
 * timestamp is the time of creation (seconds since the epoch).
 */
public class Event {

    private final int code;
    private Map properties;
    private double timestamp = System.currentTimeMillis() / 1000.0;

    public Event(int code) {
        this(code, new Properties());
    }

    public Event(int code, Map props) {
        this.code = code;
        this.properties = props != null ? props : new HashMap();
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public int getCode() {
        return code;
    }

    /**
     * {"code":..,"timestamp":..,"properties":{..}}. A property value JSON cannot hold as it is
     * goes as its text.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject props = new JSONObject();
        for (Object o : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = entry.getValue();
            Object wrapped = JSONObject.wrap(value);
            props.put(String.valueOf(entry.getKey()), wrapped != null ? wrapped : value.toString());
        }
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("timestamp", timestamp);
        json.put("properties", props);
        return json;
    }
}
