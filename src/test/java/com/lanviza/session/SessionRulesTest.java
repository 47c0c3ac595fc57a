package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanviza.SessionOptions;
import com.lanviza.config.SessionConfig;
import com.lanviza.config.SessionConfigBuilder;
import com.lanviza.util.Keys;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void optionTokensSwitchFlagsAndUserOptionsOverride() {
        SessionOptions options = new SessionOptions();
        options.setOptions(Collections.singletonMap("wifi", false));
        SessionConfig config = new SessionConfigBuilder(app, options)
                .build("screenshots,wifi,max-session-length=600000".split(","));
        assertTrue(config.isScreenshotsEnabled());
        assertFalse(config.isWifiEnabled());
        assertFalse(config.isLogcatEnabled());
        assertEquals(600000, config.getMaxSessionLength());
        assertEquals(-1, new SessionConfigBuilder(app, options).build(new String[0]).getMaxSessionLength());
    }

    @Test
    public void savedEndpointIsUsedUntilItExpires() {
        SessionManager manager = new SessionManager();
        manager.saveEndpoint(app, "https://moved/services/", "2999-01-01");
        assertEquals("https://moved/services/", manager.getEndpointUrl(app, "https://default/services/"));
        manager.saveEndpoint(app, "https://moved/services/", "2000-01-01");
        assertEquals("https://default/services/", manager.getEndpointUrl(app, "https://default/services/"));
        app.getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE).edit()
                .putString(Keys.ENDPOINT_EXPIRY, "soon").commit();
        assertEquals("https://default/services/", manager.getEndpointUrl(app, "https://default/services/"));
    }
}
