package com.lanviza.modules.capture;

import com.lanviza.http.ResponseHandler;

import java.util.Map;

/**
 * A screenshot upload kept for a retry: its params, bytes and callback.
 */
public class PendingFrame {

    public final Map params;
    public final byte[] data;
    public final ResponseHandler handler;

    public PendingFrame(Map params, byte[] data, ResponseHandler handler) {
        this.params = params;
        this.data = data;
        this.handler = handler;
    }
}
