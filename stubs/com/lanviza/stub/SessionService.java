/*
 * Stand-in for the SDK's web service (the session service com.lanviza talks to), which cannot be had
 * here: a small local HTTP server on 127.0.0.1 that answers the SDK's requests from what it holds and
 * keeps everything it received, for the start command and the tests to ask about. It also listens over
 * https on another loopback port, with a key it makes at start, as the address a moved service names.
 */
package com.lanviza.stub;

import com.lanviza.util.Keys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers POSTs to {@code <base>/services/<path>}:
 * <ul>
 * <li>any path at a retired address: fail 122 with the current address, its https one;</li>
 * <li>session/start: fail 107 for an unknown app token; fail 101 with the update info (version, url,
 * buildId) when the builds folder holds a build newer than the caller's bundleVersion, unless its
 * options ask to ignore auto update; else ok with a new session token, this service's address as
 * endpoint, a session url and the set options;</li>
 * <li>session/update: ok with updateAvailable and, when true, the update info;</li>
 * <li>any other path: ok.</li>
 * </ul>
 * GET {@code builds/<file>} serves a build. Builds are named {@code <buildId>-<version>.apk}.
 */
public class SessionService {

    /**
     * One request as it arrived: its path (e.g. "session/events"), its text and file parts.
     */
    public static final class Received {
        public final String path;
        public final Map<String, String> params;
        public final Map<String, byte[]> files;
        public final String sessionToken;

        Received(String path, Map<String, String> params, Map<String, byte[]> files) {
            this.path = path;
            this.params = params;
            this.files = files;
            this.sessionToken = params.get("sessionToken");
        }
    }

    private static final Pattern BUILD_NAME = Pattern.compile("(\\d+)-(.+)\\.apk");
    /** The password of {@link #keyStore()}. */
    public static final String KEY_PASSWORD = "stand-in";

    private final Set<String> appTokens;
    private final List<Received> received = new ArrayList<>();
    private final Set<String> retired = new HashSet<>();
    private HttpServer server;
    private HttpsServer httpsServer;
    private File keyStore;
    private volatile boolean down;
    private volatile String options = "";
    private volatile boolean requestBuildInfo;
    private volatile boolean requestAppIcon;
    private volatile File buildsDir;

    public SessionService(String... appTokens) {
        this.appTokens = new HashSet<>(Arrays.asList(appTokens));
    }

    public void start() {
        Executor executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "session-service");
            thread.setDaemon(true);
            return thread;
        });
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        for (HttpServer s : new HttpServer[]{server, httpsServer}) {
            s.createContext("/", this::handle);
            s.setExecutor(executor);
            s.start();
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/";
    }

    public String httpsUrl() {
        return "https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/services/";
    }

    /**
     * The PKCS12 key store (password {@link #KEY_PASSWORD}) holding the https listener's key and its
     * self-signed certificate for 127.0.0.1, which a client trusts to reach {@link #httpsUrl()}.
     */
    public File keyStore() {
        return keyStore;
    }

    private SSLContext sslContext() throws IOException, GeneralSecurityException, InterruptedException {
        keyStore = new File(Files.createTempDirectory("session-service").toFile(), "service.p12");
        keyStore.deleteOnExit();
        keyStore.getParentFile().deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", KEY_PASSWORD, "-alias", "service", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
                .redirectErrorStream(true).start();
        String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD.toCharArray());
        // The JDK's own TLS, whatever provider the test runner put first.
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Forgets what it received and what it was told, except the app tokens.
     */
    public synchronized void reset() {
        received.clear();
        retired.clear();
        down = false;
        options = "";
        requestBuildInfo = false;
        requestAppIcon = false;
        buildsDir = null;
    }

    /**
     * The option tokens of each ok answer, comma separated.
     */
    public void setOptions(String options) {
        this.options = options;
    }

    public void setRequestBuildInfo(boolean request) {
        requestBuildInfo = request;
    }

    public void setRequestAppIcon(boolean request) {
        requestAppIcon = request;
    }

    /**
     * While down, every request gets 503 and is not kept.
     */
    public void setDown(boolean down) {
        this.down = down;
    }

    public void setBuildsDir(File dir) {
        buildsDir = dir;
    }

    /**
     * Requests that arrive for this address (e.g. http://127.0.0.1:PORT/old/services/) get 122.
     */
    public synchronized void retire(String oldBaseUrl) {
        retired.add(URI.create(oldBaseUrl).getPath());
    }

    public synchronized List<Received> received(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                result.add(r);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (down) {
                respond(exchange, 503, "{\"status\":\"fail\",\"message\":\"service unavailable\"}");
                return;
            }
            String fullPath = exchange.getRequestURI().getPath();
            int at = fullPath.indexOf("/services/");
            String base = at < 0 ? "/" : fullPath.substring(0, at + "/services/".length());
            String path = fullPath.substring(base.length());

            if ("GET".equals(exchange.getRequestMethod())) {
                serveBuild(exchange, path);
                return;
            }
            Received request = parse(exchange, path);
            boolean moved;
            synchronized (this) {
                received.add(request);
                moved = retired.contains(base);
            }
            String body;
            if (moved) {
                body = new JSONObject().put("status", "fail").put("code", 122)
                        .put(Keys.ENDPOINT_ADDRESS, httpsUrl()).toString();
            } else if (path.equals("session/start")) {
                body = startSession(request).toString();
            } else if (path.equals("session/update")) {
                JSONObject update = newerBuild(request);
                body = (update != null ? update : new JSONObject()).put("status", "ok")
                        .put("updateAvailable", update != null).toString();
            } else {
                body = "{\"status\":\"ok\"}";
            }
            respond(exchange, 200, body);
        } catch (JSONException | RuntimeException e) {
            respond(exchange, 500, "{\"status\":\"fail\",\"message\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    private JSONObject startSession(Received request) throws JSONException {
        if (!appTokens.contains(request.params.get(Keys.APP_TOKEN))) {
            return new JSONObject().put("status", "fail").put("code", 107);
        }
        String requestOptions = request.params.get("options");
        boolean ignoreUpdate = requestOptions != null
                && new JSONObject(requestOptions).optBoolean("ignore-auto-update");
        JSONObject update = ignoreUpdate ? null : newerBuild(request);
        if (update != null) {
            return update.put("status", "fail").put("code", 101);
        }
        String token = UUID.randomUUID().toString();
        JSONObject ok = new JSONObject()
                .put("status", "ok")
                .put("sessionToken", token)
                .put("endpointAddress", url())
                .put("sessionUrl", url() + "sessions/" + token)
                .put("options", options);
        if (requestBuildInfo) {
            ok.put("requestBuildInfo", true);
        }
        if (requestAppIcon) {
            ok.put("requestAppIcon", true);
        }
        return ok;
    }

    /**
     * The newest build in the builds folder when it is newer than the request's bundleVersion.
     */
    private JSONObject newerBuild(Received request) throws JSONException {
        File[] builds = buildsDir == null ? null : buildsDir.listFiles();
        if (builds == null) {
            return null;
        }
        int current = Integer.parseInt(request.params.getOrDefault("bundleVersion", "0"));
        Matcher newest = null;
        for (File build : builds) {
            Matcher m = BUILD_NAME.matcher(build.getName());
            if (m.matches() && Integer.parseInt(m.group(1)) > current
                    && (newest == null || Integer.parseInt(m.group(1)) > Integer.parseInt(newest.group(1)))) {
                newest = m;
            }
        }
        return newest == null ? null : new JSONObject()
                .put("buildId", Integer.parseInt(newest.group(1)))
                .put("version", newest.group(2))
                .put("url", url() + "builds/" + newest.group());
    }

    private void serveBuild(HttpExchange exchange, String path) throws IOException {
        File file = buildsDir == null || !path.startsWith("builds/") ? null
                : new File(buildsDir, path.substring("builds/".length()));
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
    }

    private static Received parse(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + "boundary=".length()))
                    .getBytes(StandardCharsets.UTF_8);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
                if (next < 0 || headersEnd < 0) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (fileName.find()) {
                        files.put(name.group(1), content);
                    } else {
                        params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return new Received(path, params, files);
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
