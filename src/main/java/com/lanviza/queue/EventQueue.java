package com.lanviza.queue;

import android.os.Message;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.config.SessionConfig;
import com.lanviza.event.CustomEvent;
import com.lanviza.event.Event;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.network.http.HttpClient;
import com.lanviza.session.SessionState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's events on their way to the service. Events queued while there is no session wait
 * as pending until {@link #commitPending()}. {@link #sendEvents()} posts the committed events as one
 * batch (params sessionToken and events, a JSON array) to the session's endpoint client. A batch
 * the service did not take, and whatever {@link #storeOffline()} writes, waits as a file
 * {"sessionToken":..,"events":[..]} in the storage folder and goes out with the next send.
 */
public class EventQueue {

    private static final String FILE_PREFIX = "lanviza-events-";

    private final List<Event> pending = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    /** Stored files whose upload is under way. */
    private final Set<String> sending = new HashSet<>();
    private HttpClient endpointClient;
    private SessionState sessionState;
    private String storagePath;

    public synchronized void addEvent(Event event) {
        if (hasSession()) {
            events.add(event);
        } else {
            pending.add(event);
        }
    }

    /**
     * Queues a {@link CustomEvent} of that type.
     */
    public void addEvent(int type) {
        addEvent(new CustomEvent(type));
    }

    public void addEvent(int code, String key, Object value) {
        Map props = new HashMap(1);
        props.put(key, value);
        addEvent(new Event(code, props));
    }

    public synchronized void commitPending() {
        events.addAll(pending);
        pending.clear();
    }

    public void sendEvents() {
        final HttpClient client;
        final String token;
        final List<Event> batch;
        final List<File> files = new ArrayList<>();
        synchronized (this) {
            if (!hasSession()) {
                return;
            }
            client = endpointClient;
            token = sessionState.getSessionToken();
            batch = new ArrayList<>(events);
            events.clear();
            File[] stored = storagePath == null ? null : new File(storagePath).listFiles();
            if (stored != null) {
                Arrays.sort(stored);
                for (File file : stored) {
                    if (file.getName().startsWith(FILE_PREFIX) && sending.add(file.getName())) {
                        files.add(file);
                    }
                }
            }
        }
        for (File file : files) {
            try {
                JSONObject stored = new JSONObject(read(file));
                post(client, stored.optString("sessionToken", token), stored.getJSONArray("events"), file);
            } catch (IOException | JSONException e) {
                Log.e(Constants.TAG, "Dropping unreadable event file " + file, e);
                file.delete();
                done(file);
            }
        }
        if (!batch.isEmpty()) {
            post(client, token, toJSON(batch), null);
        }
    }

    /**
     * Writes the queued events to the storage folder, to be sent once the service answers.
     */
    public synchronized void storeOffline() {
        List<Event> all = new ArrayList<>(pending);
        all.addAll(events);
        if (all.isEmpty() || storagePath == null) {
            return;
        }
        pending.clear();
        events.clear();
        store(hasSession() ? sessionState.getSessionToken() : null, toJSON(all));
    }

    /**
     * Keeps the queued events on disk at once (the process may be about to end).
     */
    public void flushSync() {
        storeOffline();
    }

    /**
     * Sends what the session queued and detaches the queue from it; later events wait as pending.
     */
    public void stop() {
        sendEvents();
        synchronized (this) {
            sessionState = null;
            endpointClient = null;
        }
    }

    public synchronized void setEndpointClient(HttpClient client) {
        this.endpointClient = client;
    }

    public synchronized void setSessionConfig(SessionConfig config) {
    }

    public synchronized void setSessionState(SessionState state) {
        this.sessionState = state;
    }

    public synchronized void setStoragePath(String path) {
        this.storagePath = path;
    }

    private boolean hasSession() {
        return sessionState != null && sessionState.getSessionToken() != null && endpointClient != null;
    }

    private void post(HttpClient client, final String token, final JSONArray batch, final File file) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", token);
        params.put("events", batch.toString());
        client.sendEvents(params, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (file != null) {
                    file.delete();
                    done(file);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d(Constants.TAG, "Events not sent, kept for later: " + content);
                if (file != null) {
                    done(file);
                } else {
                    synchronized (EventQueue.this) {
                        if (storagePath == null) {
                            return;
                        }
                        store(token, batch);
                    }
                }
            }

            @Override
            protected void postMessage(Message msg) {
                // The outcome is handled on the request's thread, whatever thread sent it.
                dispatchMessage(msg);
            }
        });
    }

    private synchronized void done(File file) {
        sending.remove(file.getName());
    }

    /**
     * Called with the lock held.
     */
    private void store(String token, JSONArray batch) {
        try {
            File file = File.createTempFile(FILE_PREFIX + System.currentTimeMillis() + "-", ".json", new File(storagePath));
            JSONObject json = new JSONObject();
            json.put("sessionToken", token);
            json.put("events", batch);
            OutputStream out = new FileOutputStream(file);
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException | JSONException e) {
            Log.e(Constants.TAG, "Could not store events", e);
        }
    }

    private static JSONArray toJSON(List<Event> batch) {
        JSONArray array = new JSONArray();
        for (Event event : batch) {
            try {
                array.put(event.toJSON());
            } catch (JSONException e) {
                Log.e(Constants.TAG, "Skipping event " + event.getCode(), e);
            }
        }
        return array;
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
