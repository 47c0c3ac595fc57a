package com.lanviza.network.http;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The device's connectivity, from the managers given at session start.
 */
public final class NetworkState {

    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    public static boolean isWifiOn() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public static boolean isConnected() {
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }
}
