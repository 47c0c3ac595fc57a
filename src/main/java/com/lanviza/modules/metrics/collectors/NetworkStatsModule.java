package com.lanviza.modules.metrics.collectors;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.lifecycle.SessionContext;
import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Bytes the app received (rx) and sent (tx) since the previous sample.
 */
public class NetworkStatsModule extends Collector {

    private final int uid = Process.myUid();
    private long lastRx = TrafficStats.getUidRxBytes(uid);
    private long lastTx = TrafficStats.getUidTxBytes(uid);

    public NetworkStatsModule(EventQueue queue, SessionContext session) {
        super(queue);
    }

    @Override
    public void collect() {
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        Map props = new HashMap(2);
        props.put("rx", rx - lastRx);
        props.put("tx", tx - lastTx);
        lastRx = rx;
        lastTx = tx;
        queue(NETWORK_STATS, props);
    }
}
