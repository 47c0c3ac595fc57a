package com.lanviza.network.http;

/**
 * Makes the clients the SDK talks to the service with; replaceable in the session manager.
 */
public class HttpClientFactory {

    public HttpClient create(String url) {
        return new HttpClient(url);
    }
}
