package com.lanviza;

import static com.lanviza.Sessions.awaitEvent;
import static com.lanviza.Sessions.awaitToken;
import static com.lanviza.Sessions.idleUntil;
import static com.lanviza.Sessions.service;
import static com.lanviza.Sessions.token;
import static com.lanviza.Sessions.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.lanviza.session.SessionManager;
import com.nornelin.glassgallery.TestMainApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    private final SessionManager manager = Sessions.begin();

    @After
    public void tearDown() {
        service().reset();
    }

    @Test
    public void backgroundForegroundAndStop() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String first = awaitToken(manager);

        // back within the background timeout: the same session goes on
        activity.pause().stop();
        activity.restart().resume();
        assertEquals(first, token(manager));
        assertNotNull(awaitEvent(first, type(4)));

        // the background timeout ends the session; coming back starts a new one
        manager.backgroundTimeoutMs = 200;
        activity.pause().stop();
        assertNotNull(awaitEvent(first, type(17)));
        idleUntil(() -> token(manager) == null);
        activity.restart().resume();
        String second = awaitToken(manager);
        assertNotEquals(first, second);

        manager.stop();
        assertNull(token(manager));
        assertNotNull(awaitEvent(second, type(5)));
        assertNotNull(awaitEvent(second, type(19)));
    }

    @Test
    public void maximumSessionLengthEndsSession() {
        awaitToken(manager);
        manager.stop();
        service().setOptions("max-session-length=1000");
        manager.begin(RuntimeEnvironment.getApplication(), TestMainApplication.APP_TOKEN);
        String token = awaitToken(manager);
        assertNotNull(awaitEvent(token, type(2)));
        idleUntil(() -> token(manager) == null);
    }
}
