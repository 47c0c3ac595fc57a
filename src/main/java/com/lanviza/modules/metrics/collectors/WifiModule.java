package com.lanviza.modules.metrics.collectors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Wifi: enabled, signal (rssi in dBm, level 0-4) and link speed (Mbps).
 */
public class WifiModule extends Collector {

    private final WifiManager wifiManager;

    public WifiModule(EventQueue queue, WifiManager wifiManager) {
        super(queue);
        this.wifiManager = wifiManager;
    }

    @Override
    public void collect() {
        WifiInfo info = wifiManager.getConnectionInfo();
        Map props = new HashMap(4);
        props.put("enabled", wifiManager.isWifiEnabled());
        props.put("rssi", info.getRssi());
        props.put("level", WifiManager.calculateSignalLevel(info.getRssi(), 5));
        props.put("linkSpeed", info.getLinkSpeed());
        queue(WIFI, props);
    }
}
