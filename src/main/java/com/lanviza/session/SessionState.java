package com.lanviza.session;

import android.graphics.Bitmap;

import com.lanviza.modules.capture.RawFrame;
import com.lanviza.network.http.HttpClient;
import com.lanviza.network.http.HttpClientFactory;

import java.util.Timer;

/**
 * One started session: its token, its endpoint client and the timer its tasks run on.
 */
public class SessionState {

    private volatile String sessionToken;
    private String sessionUrl;
    private HttpClient endpointClient;
    private Timer timer;
    private volatile boolean dataNetworkAvailable = true;

    public void start(String token, HttpClientFactory factory, String endpointAddress) {
        endpointClient = factory.create(endpointAddress);
        timer = new Timer("lanviza-session-timer", true);
        sessionToken = token;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public HttpClient getEndpointClient() {
        return endpointClient;
    }

    public String getSessionUrl() {
        return sessionUrl;
    }

    public void setSessionUrl(String url) {
        sessionUrl = url;
    }

    public Timer getTimer() {
        return timer;
    }

    public boolean isDataNetworkAvailable() {
        return dataNetworkAvailable;
    }

    public void setDataNetworkAvailable(boolean available) {
        dataNetworkAvailable = available;
    }

    /**
     * Hook for each captured screenshot; nothing listens to it here.
     */
    public void onScreenshot(Bitmap bitmap) {
    }

    /**
     * Hook for each captured raw frame; nothing listens to it here.
     */
    public void onFrame(RawFrame frame) {
    }
}
