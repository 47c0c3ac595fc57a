package com.lanviza.lifecycle;

import com.lanviza.config.SessionConfig;
import com.lanviza.modules.capture.ViewHider;
import com.lanviza.network.http.HttpClient;
import com.lanviza.network.http.HttpClientFactory;
import com.lanviza.queue.EventQueue;
import com.lanviza.session.SessionData;
import com.lanviza.session.SessionState;

import org.json.JSONObject;

/**
 * What the parts of the SDK may read of the running session. The session manager implements it.
 */
public interface SessionContext {

    boolean isCrashHandlerInstalled();

    SessionData getSessionData();

    SessionState getSessionState();

    String getFilesDirPath();

    JSONObject getDeviceData();

    boolean isSessionActive();

    long getSessionStartTime();

    String getSessionUrl();

    String getUserId();

    /**
     * The name of the current screen (activity class name).
     */
    String getSessionName();

    /**
     * The services address that start session and feedback go to.
     */
    String getEndpointUrl();

    String getAppToken();

    String getPlatform();

    String getBundleVersion();

    String getBundleShortVersion();

    String getBundleDisplayName();

    String getBundleIdentifier();

    String getTesterId();

    SessionConfig getSessionConfig();

    HttpClientFactory getHttpClientFactory();

    EventQueue getEventQueue();

    /**
     * The client for the services address; the session's own endpoint client is
     * {@code getSessionState().getEndpointClient()}.
     */
    HttpClient getHttpClient();

    ViewHider getViewHider();

    JSONObject getSessionAttributes();
}
