package com.lanviza.network.http;

import com.lanviza.http.RequestManager;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * The service's requests, all POSTs to the base URL plus their path. A null handler stands for
 * one that does nothing.
 */
public class HttpClient {

    private final String baseUrl;
    private final RequestManager requestManager = new RequestManager();

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void startSession(RequestParams params, ResponseHandler handler) {
        post("session/start", params, handler);
    }

    /**
     * params: sessionToken, events (a JSON array).
     */
    public void sendEvents(RequestParams params, ResponseHandler handler) {
        post("session/events", params, handler);
    }

    public void sendFeedback(RequestParams params, ResponseHandler handler) {
        post("session/feedback", params, handler);
    }

    public void sendBuildInfo(RequestParams params, ResponseHandler handler) {
        post("session/buildinfo", params, handler);
    }

    public void sendAudioSample(RequestParams params, ResponseHandler handler) {
        post("session/audio", params, handler);
    }

    public void sendCrashReport(RequestParams params, ResponseHandler handler) {
        post("session/crash", params, handler);
    }

    public void uploadFile(RequestParams params, ResponseHandler handler) {
        post("session/upload", params, handler);
    }

    public void checkForUpdate(RequestParams params, ResponseHandler handler) {
        post("session/update", params, handler);
    }

    public void sendScreenshot(Map params, byte[] jpeg, ResponseHandler handler) {
        RequestParams requestParams = new RequestParams(params);
        requestParams.putStream("screenshot", new ByteArrayInputStream(jpeg), "screenshot.jpg", "image/jpeg");
        post("session/screenshot", requestParams, handler);
    }

    public void sendEncryptedScreenshot(Map params, byte[] data, ResponseHandler handler) {
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("encrypted", "1");
        requestParams.putStream("screenshot", new ByteArrayInputStream(data), "screenshot.bin", "application/octet-stream");
        post("session/screenshot", requestParams, handler);
    }

    private void post(String path, RequestParams params, ResponseHandler handler) {
        // The manager builds every request with one builder, so requests are built one at a time.
        synchronized (requestManager) {
            requestManager.post(baseUrl + path, params, handler != null ? handler : new ResponseHandler());
        }
    }
}
