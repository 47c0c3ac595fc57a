package com.lanviza.modules.metrics.collectors;

import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The mobile network: operator name and signal level (0-4; -1 when unknown or before API 28).
 */
public class PhoneStateModule extends Collector {

    private final TelephonyManager telephonyManager;

    public PhoneStateModule(EventQueue queue, TelephonyManager telephonyManager) {
        super(queue);
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void collect() {
        int level = -1;
        if (Build.VERSION.SDK_INT >= 28) {
            SignalStrength strength = telephonyManager.getSignalStrength();
            level = strength != null ? strength.getLevel() : -1;
        }
        Map props = new HashMap(2);
        props.put("operator", telephonyManager.getNetworkOperatorName());
        props.put("signal", level);
        queue(PHONE_STATE, props);
    }
}
