package com.lanviza.session;

import static com.lanviza.Sessions.awaitEvent;
import static com.lanviza.Sessions.awaitToken;
import static com.lanviza.Sessions.idleUntil;
import static com.lanviza.Sessions.service;
import static com.lanviza.Sessions.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.LanviZa;
import com.lanviza.modules.logs.LogFilter;
import com.lanviza.modules.logs.LogListener;
import com.lanviza.modules.logs.LogcatReader;
import com.lanviza.modules.metrics.Collector;
import com.lanviza.modules.metrics.PeriodicTask;
import com.lanviza.stub.SessionService;
import com.nornelin.glassgallery.R;
import com.lanviza.Sessions;
import com.nornelin.glassgallery.utils.CoreUtils;
import com.nornelin.glassgallery.view.HomeActivity;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogsMetricsTest {

    private final SessionManager manager = LanviZa.getInstance();

    @After
    public void tearDown() {
        service().reset();
    }

    @Test
    public void logLinesPassingTheFiltersAreSent() throws Exception {
        String token = restart("logcat");
        // there is no logcat here: the reader fails and the SDK says so
        assertNotNull(awaitEvent(token, type(3)));

        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(System.currentTimeMillis() + 1000));
        LogcatReader reader = new LogcatReader(manager.logEventListener);
        reader.parseLine(time + " I/" + Constants.TAG + "( 1234): the SDK's own line");
        reader.parseLine(time + " W/GlassApp( 1234):    ");
        reader.parseLine(time + " W/GlassApp( 1234): glass applied");
        manager.stop();

        JSONObject log = awaitEvent(token, e -> e.optInt("code") == 1).optJSONObject("properties");
        assertEquals("glass applied", log.optString("text"));
        assertEquals("W", log.optString("level"));
        assertEquals(1, events(token, 1).size());
    }

    @Test
    public void metricsAndLocationAreSent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        String token = restart("memory,activity-manager,phone,wifi,network-stats,location");
        Location location = new Location("gps");
        location.setLatitude(47.5);
        location.setLongitude(8.25);
        manager.recordLocation(location);
        // the periodic task samples at once and then every second
        long end = System.currentTimeMillis() + 1200;
        idleUntil(() -> System.currentTimeMillis() > end);
        manager.stop();

        int[] codes = {Collector.MEMORY, Collector.PROCESS, Collector.PHONE_STATE, Collector.WIFI,
                Collector.NETWORK_STATS, Collector.SYSTEM, Collector.CONNECTIVITY};
        for (int code : codes) {
            assertNotNull(awaitEvent(token, e -> e.optInt("code") == code));
        }
        JSONObject where = awaitEvent(token, e -> e.optInt("code") == Collector.LOCATION).optJSONObject("properties");
        assertEquals(47.5, where.optDouble("latitude"), 0);
        assertEquals(8.25, where.optDouble("longitude"), 0);
    }

    @Test
    public void tapsAreSentUnlessTheViewIsHidden() throws Exception {
        CoreUtils.sharedInstace(RuntimeEnvironment.getApplication()).storePrefBoolean(CoreUtils.home_help, true);
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String token = awaitToken(Sessions.begin());
        View tapped = activity.findViewById(R.id.txt_home_title);
        View hidden = activity.findViewById(R.id.txt_gallery);
        manager.maskView(hidden);
        idleUntil(() -> Proxy.isProxyClass(activity.getWindow().getCallback().getClass()));

        tap(activity, hidden);
        tap(activity, tapped);
        manager.stop();

        JSONObject tap = awaitEvent(token, e -> e.optInt("code") == Collector.TAP).optJSONObject("properties");
        assertEquals(tapped.getId(), tap.optInt("viewId"));
        assertEquals(1, events(token, Collector.TAP).size());
    }

    @Test
    public void logcatLinesAndFilter() {
        List<String> lines = new ArrayList<>();
        LogcatReader reader = new LogcatReader(new LogListener() {
            @Override
            public void onLog(long timestamp, String level, String tag, String message) {
                lines.add(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timestamp))
                        + "|" + level + "|" + tag + "|" + message);
            }

            @Override
            public void onReaderFailed() {
            }
        });
        reader.parseLine("--------- beginning of main");
        reader.parseLine("04-08 13:45:12.345 E/Glass View  (  512): failed: (x) ");
        assertEquals(List.of("04-08 13:45:12.345|E|Glass View|failed: (x) "), lines);

        LogFilter filter = new LogFilter();
        assertTrue(filter.accept("I", "GlassApp", "ok"));
        assertFalse(filter.accept("I", Constants.TAG, "ok"));
        assertFalse(filter.accept("I", "GlassApp", " "));
    }

    @Test
    public void periodicTaskPausesAndResumes() {
        int[] runs = new int[1];
        PeriodicTask task = new PeriodicTask();
        task.add(new Collector(null) {
            @Override
            public void collect() {
                runs[0]++;
            }
        });
        task.run();
        task.pause();
        task.run();
        assertTrue(task.isPaused());
        task.resume();
        task.run();
        assertEquals(2, runs[0]);
    }

    private String restart(String options) {
        service().setOptions(options);
        return awaitToken(Sessions.begin());
    }

    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static List<JSONObject> events(String token, int code) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (SessionService.Received batch : service().received("session/events")) {
            if (token.equals(batch.sessionToken)) {
                JSONArray events = new JSONArray(batch.params.get("events"));
                for (int i = 0; i < events.length(); i++) {
                    if (events.getJSONObject(i).optInt("code") == code) {
                        found.add(events.getJSONObject(i));
                    }
                }
            }
        }
        return found;
    }
}
