package com.nornelin.glassgallery;

import com.lanviza.LanviZa;
import com.lanviza.session.SessionManager;
import com.lanviza.stub.SessionService;
import com.lanviza.util.Keys;
import com.nornelin.glassgallery.utils.Constant;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The app as the tests and the start command run it: before {@link MainApplication} starts, the SDK's endpoint setting
 * points at the local service stand-in and the fixed cache folder exists, as a device holds its app's cache folder.
 */
public class TestMainApplication extends MainApplication {
    public static final String APP_TOKEN = "YOUR_LANVIZA_APP_TOKEN";
    public static SessionService service;

    @Override
    public void onCreate() {
        if (service == null) {
            service = new SessionService(APP_TOKEN);
            service.start();
        }
        new File(Constant.ReflactionImagePath).mkdirs();
        getSharedPreferences("lanviza.endpoint", MODE_PRIVATE).edit().putString(Keys.ENDPOINT, service.url()).commit();
        try {
            // Each test is a new process for the app: the SDK's one session manager starts anew.
            Field instance = LanviZa.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                ((SessionManager) instance.get(null)).stop();
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
