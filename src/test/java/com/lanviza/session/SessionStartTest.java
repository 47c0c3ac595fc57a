package com.lanviza.session;

import static com.lanviza.Sessions.awaitEvent;
import static com.lanviza.Sessions.awaitToken;
import static com.lanviza.Sessions.idleUntil;
import static com.lanviza.Sessions.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.lanviza.Constants;
import com.lanviza.LanviZa;
import com.lanviza.SessionStateListener;
import com.lanviza.Sessions;
import com.lanviza.stub.SessionService;
import com.lanviza.util.Keys;
import com.nornelin.glassgallery.TestMainApplication;
import com.nornelin.glassgallery.view.HomeActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final SessionManager manager = new SessionManager();

    @After
    public void tearDown() {
        manager.stop();
        service().reset();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void appStartOpensSessionAndSendsLauncherName() {
        SessionManager appManager = LanviZa.getInstance();
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop();
        String token = awaitToken(appManager);
        appManager.stop();
        assertNotNull(awaitEvent(token, e -> e.optInt("code") == 18
                && HomeActivity.class.getName().equals(e.optJSONObject("properties").optString("name"))));
    }

    @Test
    public void unknownTokenFails() {
        begin("NOT-THE-APP-TOKEN");
        idleUntil(() -> ShadowLog.getLogsForTag(Constants.TAG).stream().anyMatch(l -> l.msg.contains("wrong SDK App Token")));
        assertNull(manager.getSessionUrl());
    }

    @Test
    public void newerBuildOffersUpdate() throws Exception {
        File builds = new File(app.getCacheDir(), "builds");
        builds.mkdirs();
        new File(builds, "2-2.0.apk").createNewFile();
        service().setBuildsDir(builds);
        begin(TestMainApplication.APP_TOKEN);
        idleUntil(() -> heard.contains("onAutoUpdateAvailable 2.0"));
        assertNull(manager.getSessionUrl());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS; Conscrypt's never completes a handshake with the stand-in
    public void movedServiceSavesNewEndpointAndRestarts() {
        // the device trusts the service's certificate, as it trusts a real service's
        System.setProperty("javax.net.ssl.trustStore", service().keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", SessionService.KEY_PASSWORD);
        String old = service().url().replace("/services/", "/old/services/");
        service().retire(old);
        app.getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE).edit().putString(Keys.ENDPOINT, old).commit();
        begin(TestMainApplication.APP_TOKEN);
        // the restart opens the session at the new (https) address
        assertNotNull(awaitToken(manager));
        assertEquals(service().httpsUrl(), manager.endpointUrl);
        assertEquals(service().httpsUrl(), app.getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE)
                .getString(Keys.ENDPOINT, null));
    }

    private void begin(String token) {
        manager.addSessionListener((SessionStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SessionStateListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }));
        manager.begin(app, token);
    }
}
