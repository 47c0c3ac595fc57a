package com.lanviza;

import static com.lanviza.Sessions.awaitEvent;
import static com.lanviza.Sessions.awaitToken;
import static com.lanviza.Sessions.idleUntil;
import static com.lanviza.Sessions.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.lanviza.event.Event;
import com.lanviza.session.SessionManager;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    @After
    public void tearDown() {
        service().reset();
    }

    @Test
    public void eventsQueuedWhileServiceIsDownArriveWhenItIsBack() {
        SessionManager manager = Sessions.begin();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String token = awaitToken(manager);

        service().setDown(true);
        manager.logCustomEvent("while-down");
        activity.pause().stop();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        idleUntil(() -> files.list((dir, name) -> name.startsWith("lanviza-events-")).length > 0);

        service().setDown(false);
        manager.stop();
        assertNotNull(awaitEvent(token, e -> e.optInt("code") == 25
                && "while-down".equals(e.optJSONObject("properties").optString("name"))));
        idleUntil(() -> files.list((dir, name) -> name.startsWith("lanviza-events-")).length == 0);
    }

    @Test
    public void eventJson() throws Exception {
        Event event = new Event(24, Collections.singletonMap("host", "127.0.0.1"));
        event.setTimestamp(12);
        JSONObject json = event.toJSON();
        assertEquals(24, json.getInt("code"));
        assertEquals(12.0, json.getDouble("timestamp"), 0);
        assertEquals("127.0.0.1", json.getJSONObject("properties").getString("host"));
    }
}
