package com.nornelin.glassgallery;

import android.Manifest;

import com.lanviza.LanviZa;
import com.lanviza.Sessions;
import com.lanviza.session.SessionManager;
import com.lanviza.stub.SessionService;
import com.lanviza.util.Keys;
import com.nornelin.glassgallery.utils.Constant;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests and the start command run it: before {@link MainApplication} starts, the SDK's endpoint setting
 * points at the local service stand-in, the fixed cache folder exists (as a device holds its app's cache folder) and the
 * permissions a device grants at install are granted.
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
        // A device grants the manifest's normal permissions at install; Robolectric grants none by itself.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }

    /**
     * The app's process ends with the test. A session start still on its way is let finish, so that the next test's
     * {@link #onCreate()} stops its session: an answer arriving later would start a session whose view scans reach that
     * test's windows.
     */
    @Override
    public void onTerminate() {
        SessionManager manager = LanviZa.getInstance();
        try {
            VarHandle idle = MethodHandles.privateLookupIn(SessionManager.class, MethodHandles.lookup())
                    .findVarHandle(SessionManager.class, "sessionIdle", boolean.class);
            Sessions.idleUntil(() -> (boolean) idle.get(manager));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onTerminate();
    }
}
