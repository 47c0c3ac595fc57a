package com.nornelin.glassgallery.controller;

import android.os.Looper;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** APIManager.execute through Volley against a local HTTP server, with its three outcomes. */
@RunWith(RobolectricTestRunner.class)
public class APIManagerTest {

    private HttpServer server;
    private final List<String> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reply("/ok", 200, "{\"success\":true,\"data\":\"saved\"}");
        reply("/refused", 200, "{\"success\":false,\"error\":{\"heading\":\"Not allowed\",\"error\":\"Try later\"}}");
        reply("/broken", 422, "{\"errors\":[{\"message\":\"Bad input\"},{\"message\":\"second\"}]}");
        server.start();
        Field base = APIManager.RestAPI.class.getDeclaredField("BASE_URL");
        base.setAccessible(true);
        base.set(null, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void reply(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String call(String restAPI) throws Exception {
        results.clear();
        APIManager.getSharedInstance(RuntimeEnvironment.getApplication()).execute(Request.Method.POST, restAPI,
                new JSONObject().put("glass", 1),
                response -> results.add("ok " + response.optString("data")),
                (title, message) -> results.add(title + ": " + message));
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.isEmpty() ? null : results.get(0);
    }

    @Test
    public void executeReportsSuccessRefusalAndHttpError() throws Exception {
        assertEquals("ok saved", call("/ok"));
        assertEquals("Not allowed: Try later", call("/refused"));
        assertEquals("Error: Bad input", call("/broken"));
    }
}
