package com.lanviza.modules.metrics.collectors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The active network (connected, type name such as WIFI or MOBILE); queued when it changes.
 */
public class ConnectivityModule extends Collector {

    private final ConnectivityManager connectivityManager;
    private String last = null;

    public ConnectivityModule(EventQueue queue, ConnectivityManager connectivityManager) {
        super(queue);
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void collect() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        String type = info != null ? info.getTypeName() : "NONE";
        if (!(connected + type).equals(last)) {
            last = connected + type;
            Map props = new HashMap(2);
            props.put("connected", connected);
            props.put("type", type);
            queue(CONNECTIVITY, props);
        }
    }
}
