/*
 * Runs one recording session at a time for the host app. begin stores the token, resolves the
 * endpoint and registers activity lifecycle tracking. startSession then gathers app and device
 * parameters and posts a start request, and handleServerResponse handles the answer. An "ok"
 * answer fills the session state and data, reloads the configuration, releases queued events and
 * schedules timed tasks on the session's timer. A "fail" answer may show an update dialog, move to
 * a new endpoint and retry, or only reload options. The sessionIdle flag allows one start request
 * in flight, and endSession stops all tasks and swaps in a fresh SessionState.
 */
package com.lanviza.session;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.SessionOptions;
import com.lanviza.SessionStateListener;
import com.lanviza.LanviZa;
import com.lanviza.config.SessionConfig;
import com.lanviza.config.SessionConfigBuilder;
import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.CrashReporter;
import com.lanviza.event.CrashEvent;
import com.lanviza.event.CustomEvent;
import com.lanviza.event.Event;
import com.lanviza.event.LogEvent;
import com.lanviza.event.PingEvent;
import com.lanviza.event.TimedLogEvent;
import com.lanviza.lifecycle.ActivityLifecycleTracker;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.lifecycle.SessionContext;
import com.lanviza.modules.appinfo.BuildInfoModule;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.modules.audio.AudioSender;
import com.lanviza.modules.capture.FrameData;
import com.lanviza.modules.capture.ScreenshotTask;
import com.lanviza.modules.capture.ViewHider;
import com.lanviza.modules.distribution.UpdateChecker;
import com.lanviza.modules.logs.LogFileReader;
import com.lanviza.modules.logs.LogFilter;
import com.lanviza.modules.logs.LogListener;
import com.lanviza.modules.logs.LogReader;
import com.lanviza.modules.logs.LogcatReader;
import com.lanviza.modules.metrics.CollectorRegistry;
import com.lanviza.modules.metrics.MetricsModule;
import com.lanviza.modules.metrics.PeriodicTask;
import com.lanviza.modules.metrics.collectors.ConnectivityModule;
import com.lanviza.modules.metrics.collectors.LocationModule;
import com.lanviza.modules.metrics.collectors.MemoryModule;
import com.lanviza.modules.metrics.collectors.NetworkStatsModule;
import com.lanviza.modules.metrics.collectors.PhoneStateModule;
import com.lanviza.modules.metrics.collectors.ProcessModule;
import com.lanviza.modules.metrics.collectors.SensorModule;
import com.lanviza.modules.metrics.collectors.SystemModule;
import com.lanviza.modules.metrics.collectors.WifiModule;
import com.lanviza.modules.network.NetworkModule;
import com.lanviza.modules.session.SessionHistoryModule;
import com.lanviza.modules.session.SessionInfoModule;
import com.lanviza.modules.tracking.TrackingModule;
import com.lanviza.modules.uploads.PendingUploads;
import com.lanviza.modules.user.UserModule;
import com.lanviza.network.http.HttpClient;
import com.lanviza.network.http.HttpClientFactory;
import com.lanviza.network.http.NetworkState;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.queue.EventQueue;
import com.lanviza.session.feedback.FeedbackForm;
import com.lanviza.util.AesEncryptor;
import com.lanviza.util.DeviceInfo;
import com.lanviza.util.DeviceInfoCollector;
import com.lanviza.util.Encryptor;
import com.lanviza.util.ExceptionUtils;
import com.lanviza.util.Keys;
import com.lanviza.util.ModuleManager;
import com.lanviza.util.NullEncryptor;
import com.lanviza.util.RandomBytes;
import com.lanviza.util.RsaEncryptor;
import com.lanviza.util.ServiceUtils;
import com.lanviza.util.ViewFinder;
import com.lanviza.util.ViewTracker;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CrashListener so that CrashHandler.install(this), called in startSession and again by
 * CrashReportTask, routes uncaught exceptions to onCrash. Most state here is plain fields that the
 * caller's thread, the session Timer thread and HTTP callbacks all touch; only endSession, the
 * screenshot setup and onReaderFailed lock on sessionState.
 */
public class SessionManager implements CrashListener {

    public static final String DISCARD_TEST_KEY = "TS_DISCARD_TEST";

    /**
     * Parses the stored endpoint expiry in getEndpointUrl. The English locale keeps parsing
     * independent of the device language.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Convenience class for accessing common system services.
     */
    private class SystemServices {

        private final PackageManager packageManager;
        private final ActivityManager activityManager;
        private final TelephonyManager telephonyManager;
        private final SensorManager sensorManager;
        private final LocationManager locationManager;
        private final WifiManager wifiManager;
        private final ConnectivityManager connectivityManager;

        /**
         * Looks up every manager once from the given context. startSession and checkForUpdates
         * both build a new instance, and buildSessionParams and getBundleDisplayName read
         * packageManager from it, so one of those two calls must run before any start request is
         * built.
         */
        public SystemServices(Context context) {
            packageManager = context.getPackageManager();
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Log lines with this tag are not recorded; LogEventListener parses their message as a view id
     * and hides that view instead.
     */
    private final static String SECURE_VIEW_ID_KEY = "lanviza-secure-viewid";
    private Context appContext;
    private DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector();
    private ScreenshotTask screenshotTask;
    private PeriodicTask periodicTask;
    private SystemServices systemServices;
    private static final String SERVICES_URL = "https://api.lanviza.com/services/";
    /**
     * Starts at the built-in default. begin replaces it with a saved, unexpired endpoint from
     * preferences, and setEndpoint replaces it with a normalized address.
     */
    String endpointUrl = SERVICES_URL;
    private HttpClientFactory httpClientFactory = new HttpClientFactory();
    /**
     * Built for the default endpoint when the object is created. begin, setEndpoint and
     * reconfigureHttp rebuild it, but setHttpClientFactory alone does not.
     */
    HttpClient httpClient = httpClientFactory.create(endpointUrl);
    EventQueue eventQueue = new EventQueue();
    private SessionConfig sessionConfig;
    private FeedbackOptions feedbackOptions;
    private SessionOptions sessionOptions = new SessionOptions();
    /**
     * Created anew on each move to the background and cleared by cancelTimers, so a return to the
     * foreground before the timeout stops the pending endSession.
     */
    private Timer backgroundTimer;
    private TimerTask backgroundTask;
    private long sessionStartTime;
    /**
     * Captured by endSession before the state is replaced. maybeRestartSession passes it to
     * startSession, which queues it on the next session.
     */
    private String lastSessionUrl;

    final LogListener logEventListener = new LogEventListener();
    /**
     * The empty observer gives pauseModules and startTracking a target before ViewScanTask has run
     * once.
     */
    private ViewTracker.Observer viewObserver = ViewTracker.EMPTY;
    /**
     * Turns dialog results into listener callbacks. Whatever the close code, a new session starts
     * afterwards only when no session is active.
     */
    private AutoUpdateDialog autoUpdateDialog = new AutoUpdateDialog(new AutoUpdateDialog.Listener() {
        @Override
        public void onClosed(int closeCode) {
            // A plain close or a cancel counts as dismissing the update.
            if (closeCode == AutoUpdateDialog.CLOSED || closeCode == AutoUpdateDialog.CANCELLED) {
                for (SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDismissed();
                }
            }

            // Each of these close codes is reported to listeners as a failed download.
            if (closeCode == AutoUpdateDialog.DOWNLOAD_FAILED
                    || closeCode == 1
                    || closeCode == 5
                    || closeCode == 0
            ) {
                for (SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDownloadFailed();
                }
            }
            // restartSession asks the server to skip the update check, so closing the dialog does
            // not bring it straight back. The close code is also queued as an event.
            if (!sessionContext.isSessionActive()) {
                restartSession(closeCode);
            }
        }

        @Override
        public void onDownloadStarted() {
            for (SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadStarted();
            }
        }

        @Override
        public void onDownloadCompleted() {
            for (SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadCompleted();
            }
        }
    });
    /**
     * Created by installHooks only when the config enables log capture, and shut down and nulled
     * by endSession. Every use checks it for null.
     */
    LogReader logReader;
    private List<SessionStateListener> sessionListeners = new ArrayList<>();
    private SensorModule sensorModule;
    private LocationModule locationModule;
    private SessionState sessionState = new SessionState();
    private String sessionName = null;
    private boolean paused = false;
    private boolean hidden = false;
    /**
     * True while no start request is outstanding. startSession and restartSession set it false,
     * serverCallback.onFinish or a "fail" answer sets it back, and beginWithOptions reads it
     * together with the session activity check.
     */
    boolean sessionIdle = true;
    // True while the start sent on a code 122 answer is in flight and the answered request has yet to finish.
    private boolean endpointRestartInFlight = false;
    private LanviZa.LogEventFilter logEventFilter = null;
    private Encryptor encryptor = null;
    private AudioSender audioSender;
    SessionData sessionData;
    FeedbackForm feedbackForm;
    private ActivityLifecycleTracker lifecycleCallbacks;
    private String apiToken;
    private CrashReporter crashReporter;
    /**
     * Delay before a backgrounded app ends its session. A start answer carrying
     * backgroundTimeUntilStopSession overwrites it for later backgroundings.
     */
    public int backgroundTimeoutMs = 180000000;
    ModuleManager moduleManager = new ModuleManager();
    private final SessionLogger sessionLogger = new SessionLogger();
    /**
     * Receives callbacks from ActivityLifecycleTracker, which begin registers with the
     * Application.
     */
    LifecycleListener lifecycleListener = new LifecycleListener() {

        @Override
        public void onBackground() {
            // The event is sent at once, before tasks are paused, so the move to the background
            // reaches the server while the app is still running.
            eventQueue.addEvent(4);
            eventQueue.sendEvents();

            pauseSessionTasks();
            logVerbose("backgroundTimer started " + backgroundTimeoutMs + " (ms)");
            // If the app stays in the background for backgroundTimeoutMs, the task queues an event
            // only for a still-active session, ends the session and cancels its own timer so the
            // timer thread ends. onForeground cancels it earlier through cancelTimers.
            backgroundTimer = new Timer("lanviza-background-timer");
            backgroundTask = new TimerTask() {
                @Override
                public void run() {
                    if (sessionContext.isSessionActive()) {
                        eventQueue.addEvent(17);
                    }

                    endSession();
                    if (backgroundTimer != null) {
                        backgroundTimer.cancel();
                    }
                }

            };
            backgroundTimer.schedule(backgroundTask, backgroundTimeoutMs);

        }

        @Override
        public void onForeground(Context context) {
            // Cancels the pending background stop first, so coming back in time keeps the session.
            // resumeModules then either restarts an ended session or resumes tracking.
            cancelTimers();

            resumeModules();

            if (eventQueue != null) {
                eventQueue.addEvent(5);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            moduleManager.onActivityPaused(activity);
            if (feedbackForm != null) {
                feedbackForm.onActivityPaused();
            }
            // The update dialog belongs to an activity, so it is dismissed when that activity
            // pauses and shown again on the next resumed one while isVisible still reports true.
            if (autoUpdateDialog.isVisible()) {
                autoUpdateDialog.dismiss();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            moduleManager.onActivityResumed(activity);
            if (feedbackForm != null) {
                feedbackForm.onActivityResumed();
            }
            if (autoUpdateDialog.isVisible()) {
                logVerbose("Recreating NewVersionDialog onActivityResumed");
                autoUpdateDialog.show(activity);
            }
        }

        @Override
        public void onActivityNameChanged(String name) {
            setSessionName(name);
        }
    };
    private final CollectorRegistry collectorRegistry = new CollectorRegistry();
    /**
     * Shared view of this manager handed to modules, the queue, the feedback form and the
     * screenshot task. Its getters read the manager's fields at call time, so they always see the
     * current state, client and config.
     */
    final SessionContext sessionContext = new SessionContext() {
        @Override
        public boolean isCrashHandlerInstalled() {
            return CrashHandler.isInstalled();
        }

        @Override
        public SessionData getSessionData() {
            return sessionData;
        }

        @Override
        public SessionState getSessionState() {
            return sessionState;

        }

        @Override
        public String getFilesDirPath() {
            File filesDir = appContext.getFilesDir();
            return filesDir == null ? null : filesDir.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceData() {
            return deviceInfoCollector.collect(appContext);
        }

        @Override
        public boolean isSessionActive() {
            // Active means the current state holds a token and, unless the max length is -1, the
            // clock has not passed the limit. Example: start at T with a limit of 600000 ms,
            // active until T + 600000 inclusive. It dereferences sessionConfig, so it assumes
            // loadSessionConfig has run.
            return getSessionState().getSessionToken() != null &&
                    (sessionConfig.getMaxSessionLength() == -1 || System.currentTimeMillis() <= sessionStartTime + sessionConfig.getMaxSessionLength());
        }

        @Override
        public long getSessionStartTime() {
            return sessionStartTime;
        }

        @Override
        public String getSessionUrl() {
            return getSessionState().getSessionUrl();
        }

        @Override
        public String getUserId() {
            return userAttributes.getUserId();
        }

        @Override
        public String getSessionName() {
            return sessionName;
        }

        @Override
        public String getEndpointUrl() {
            return endpointUrl;
        }

        @Override
        public String getAppToken() {
            return apiToken;
        }

        @Override
        public String getPlatform() {
            // Fixed platform value sent with every start and crash request.
            return "0";
        }

        @Override
        public String getBundleVersion() {
            return String.valueOf(DeviceInfo.getVersionCode(appContext));
        }

        @Override
        public String getBundleShortVersion() {
            return DeviceInfo.getVersionName(appContext);
        }

        @Override
        public String getBundleDisplayName() {
            final String packageName = DeviceInfo.getPackageName(appContext);
            return DeviceInfo.getAppName(systemServices.packageManager, packageName);
        }

        @Override
        public String getBundleIdentifier() {
            return DeviceInfo.getPackageName(appContext);
        }

        @Override
        public String getTesterId() {
            // A stored id of 0 or below, including the default when nothing is saved, becomes null
            // in the request parameters.
            final int testerId = SessionManager.this.getTesterId(appContext);
            return testerId > 0 ? String.valueOf(testerId) : null;
        }

        @Override
        public SessionConfig getSessionConfig() {
            return sessionConfig;
        }

        @Override
        public HttpClientFactory getHttpClientFactory() {
            return httpClientFactory;
        }

        @Override
        public EventQueue getEventQueue() {
            return eventQueue;
        }

        @Override
        public HttpClient getHttpClient() {
            return httpClient;
        }

        @Override
        public ViewHider getViewHider() {
            return viewHider;
        }

        @Override
        public JSONObject getSessionAttributes() {
            return userAttributes.getAttributes();
        }
    };
    /**
     * Kept in a field in addition to being registered with the module manager.
     */
    NetworkModule networkModule = null;

    /**
     * Callback for receiving server responses as a result of making server requests
     */
    private ResponseHandler serverCallback = new ResponseHandler() {
        @Override
        public void onSuccess(String s) {
            // Every start answer from either startSession or restartSession goes through
            // handleServerResponse on this callback.
            handleServerResponse(s);
        }

        @Override
        public void onFailure(Throwable throwable, String s) {
            // A failed start request leaves the session inactive. Queued events are written to
            // storage so they are not lost, and modules are told the app is offline.
            logVerbose("Could not connect to server endpoint " + endpointUrl + ", setting event queue to offline mode");
            eventQueue.addEvent(1);
            eventQueue.storeOffline();

            moduleManager.onOffline();
        }

        @Override
        public void onFinish() {
            // The answered request finishes after the code 122 restart was sent: the restart's own finish ends it.
            if (endpointRestartInFlight) {
                endpointRestartInFlight = false;
            } else {
                // Frees the one start slot so that a later startSession or restartSession can run.
                sessionIdle = true;
            }
        }
    };
    private final SessionInfoModule sessionInfoModule;
    private ViewHider viewHider = new ViewHider();

    final UserModule userAttributes;

    /**
     * Registers the modules in a fixed order; the module manager passes session starts, stops,
     * crashes, uploads and activity changes to them. userAttributes and sessionInfoModule are also
     * kept in fields for direct calls from here.
     */
    public SessionManager() {
        networkModule = new NetworkModule(sessionContext);
        moduleManager.register(networkModule);

        userAttributes = new UserModule(sessionContext);
        sessionInfoModule = new SessionInfoModule();

        moduleManager.register(userAttributes);
        moduleManager.register(sessionInfoModule);
        moduleManager.register(new TrackingModule(sessionContext));
        moduleManager.register(new SessionHistoryModule(sessionContext));
        moduleManager.register(new MetricsModule(sessionContext));
        moduleManager.register(new BuildInfoModule(sessionContext));
    }

    /**
     * Cancelling both the task and the timer stops a pending background endSession and ends the
     * timer thread. The timer is nulled so the background task's own cancel call is skipped after
     * this runs.
     */
    private void cancelTimers() {
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    /**
     * Checks whether the specific activity is an auto update activity
     *
     * @param activity
     * @return true if the activity's simple class name is AutoUpdateActivity, else false
     */
    private boolean isAutoUpdateActivity(Activity activity) {
        // maybeRestartSession uses this to avoid starting a session while the update screen is in
        // front.
        return activity != null && activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity");
    }

    public void maskView(View view) {
        viewHider.hide(view);
    }

    public void setSecureViewId(Integer id) {
        viewHider.addHiddenId(id);
    }

    public void logNetworkEvent(URI uri, String method, int statusCode, long timestamp, long timeMillis, long sentMillis, long receivedMillis, String error) {
        // Pass through only when we have a live session.
        if (!sessionContext.isSessionActive()) {
            Log.d(Constants.LANVIZA_FILTER_TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }

        // compose the actual network log event
        final Map props = new HashMap(2);
        props.put("errorCode", "-1");
        props.put("errorMessage", error);
        props.put("host", uri.getHost());
        props.put("method", method);
        props.put("received", String.valueOf(receivedMillis));
        props.put("responseCode", String.valueOf(statusCode));
        // Response time is the completion time minus the request time in ms, for example 1350 -
        // 1000 gives "350".
        props.put("responseTime", String.valueOf(timeMillis - timestamp));
        props.put("sent", String.valueOf(sentMillis));
        props.put("url", uri.toString());

        final Event event = new Event(24, props);
        // Whole seconds from the session start, by integer division: a request 2500 ms after the
        // start gets timestamp 2.
        event.setTimestamp((timestamp - sessionStartTime) / 1000);

        eventQueue.addEvent(event);
    }

    public void showFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.show();
        }
    }

    public void logMessage(String m) {
        sessionLogger.log(m);
    }

    /**
     * The session info module answers this check.
     */
    public boolean hasNetworkAccess(Context context) {
        return sessionInfoModule.hasNetworkAccess(context);
    }

    /**
     * Recording, property, event and sample-rate calls from here down to setSampleRate pass
     * straight to sessionOptions, which also holds the map given to beginWithOptions.
     */
    public void startRecording() {
        sessionOptions.startRecording();
    }

    public void stopRecording() {
        sessionOptions.stopRecording();
    }

    public void setSessionProperty(String key) {
        sessionOptions.setSessionProperty(key);
    }

    public void removeSessionProperty(String key) {
        sessionOptions.removeSessionProperty(key);
    }


    public void recordEvent(String tag, String key, float value) {
        sessionOptions.recordEvent(tag, key, value);
    }

    public void flushRecordings() {
        sessionOptions.flushRecordings();
    }

    public void addEvent(final String name) {
        sessionOptions.addEvent(name);
    }

    public void resetRecording() {
        sessionOptions.resetRecording();
    }

    public void setSampleRate(float rate) {
        sessionOptions.setSampleRate(rate);
    }

    /**
     * Checks for updates for your Android device.
     *
     * @param context  the current context.
     * @param token    the application token.
     * @param listener the listener notified of the distribution status.
     */
    public void checkForUpdates(Context context, String token, DistributionStatusListener listener) {
        if (context == null) {
            Log.e(Constants.LANVIZA_FILTER_TAG, "Context cannot be null");
            return;
        }

        // The bundle and tester getters on sessionContext read appContext and systemServices, so both
        // are set here as well. The check uses its own client built for the stored endpoint, not
        // the httpClient field.
        appContext = context.getApplicationContext();
        systemServices = new SystemServices(appContext);

        // The saved endpoint applies only while it has not expired, as decided by getEndpointUrl.
        final String endpoint = getEndpointUrl(context, endpointUrl);
        final HttpClient client = httpClientFactory.create(endpoint);
        final UpdateChecker updateManager =
                new UpdateChecker(sessionContext, client);

        updateManager.check(token, listener);
    }

    public void setLogEventFilter(final LanviZa.LogEventFilter filter) {
        this.logEventFilter = filter;
    }

    public void setSessionName(String value) {
        // An unchanged name queues nothing. startSession and onActivityNameChanged both go through
        // this, so moving between activities records one name event per change.
        if (sessionName != null && sessionName.equals(value)) {
            return;
        }

        sessionName = value;
        final Map props = new HashMap(2);
        props.put("name", value);

        final Event event = new Event(18, props);
        eventQueue.addEvent(event);
    }

    /**
     * Sets a custom {@link HttpClientFactory} used to create the {@link HttpClient}.
     *
     * @param factory the {@link HttpClientFactory} to use for HTTP communication.
     */
    public void setHttpClientFactory(HttpClientFactory factory) {
        // Only clients built later use the new factory; the current httpClient stays until begin,
        // setEndpoint or reconfigureHttp rebuilds it.
        this.httpClientFactory = factory;
    }

    public void reconfigureHttp(HttpClientFactory factory) {
        this.httpClientFactory = factory;
        // Swaps the factory and rebuilds the client right away for the current endpoint.
        this.httpClient = httpClientFactory.create(endpointUrl);
    }

    /**
     * Common parameters for start, restart, feedback and crash requests. It reads appContext and
     * systemServices, so it needs a prior startSession or checkForUpdates.
     */
    private Map buildSessionParams() {

        final Map params = new HashMap();
        params.put(Keys.APP_TOKEN, apiToken);
        params.put(Keys.SDK_VERSION, "20190408-f555ebc-1.9.7");
        params.put(Keys.SESSION_FORMAT, String.valueOf(2));
        params.put("platform", sessionContext.getPlatform());
        params.put("bundleVersion", sessionContext.getBundleVersion());
        params.put("bundleShortVersion", sessionContext.getBundleShortVersion());
        params.put("bundleDisplayName", sessionContext.getBundleDisplayName());
        params.put("bundleIdentifier", sessionContext.getBundleIdentifier());
        // Null when no positive tester id is known, so the request can leave it unset.
        params.put("testerId", sessionContext.getTesterId());
        params.put("isService", ServiceUtils.isService(appContext) ? "1" : "0");
        final String packageName = DeviceInfo.getPackageName(appContext);
        params.put("targetSdkVersion", String.valueOf(DeviceInfo.getTargetSdkVersion(systemServices.packageManager, packageName)));

        // Collector names are joined by commas, for example names a and b give "a,b".
        final String joinedModules = TextUtils.join(",", collectorRegistry.getNames());
        params.put(Keys.COLLECTORS, joinedModules);

        return params;
    }

    /**
     * Options from the current session's data win. Otherwise the ones saved in preferences under
     * "options" are used, or null when none were saved.
     */
    private String getCachedOptions(Context appContext) {
        if (sessionData != null) {
            return sessionData.getOptions();
        }

        SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
        return preferences.getString("options", null);
    }

    /**
     * Same order as getCachedOptions: live session data first, then the saved preference, then 0.
     */
    private int getTesterId(Context context) {
        if (sessionData == null) {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
            return preferences.getInt("testerId", 0);
        } else {
            return sessionData.getTesterId();
        }
    }

    public void begin(final Context context, final String token) {
        beginWithOptions(context, token, null);
    }

    public void beginWithOptions(final Context context, final String token, final Map options) {

        // A live session with no start in flight refuses a new begin. While a start is in flight,
        // startSession refuses instead.
        if (sessionContext.isSessionActive() && sessionIdle) {
            logVerbose("Can't call begin, try calling LanviZa.stop() before");
            return;
        }

        // check for web services access
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            Log.e(Constants.LANVIZA_FILTER_TAG, "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        // Stored before the session starts, because startSession reads the crash-reporter option
        // and user id from sessionOptions.
        sessionOptions.setOptions(options);

        // Maintain the LanviZa services endpoint handling in one place.
        endpointUrl = getEndpointUrl(context, endpointUrl);
        // The client must be rebuilt here, since startSession posts through httpClient.
        httpClient = httpClientFactory.create(endpointUrl);
        apiToken = token;

        // The tracker is created and registered only once, so later begin calls reuse it and the
        // callbacks are not registered twice.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new ActivityLifecycleTracker(context, lifecycleListener);

            // Application lifecycle callbacks need API level 14 or higher. Below that the tracker
            // is created but never registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }

        startSession(context, null);
    }

    /**
     * Posts a new start request without creating new session tasks first. It shares the
     * one-request limit with startSession and keeps the earlier start time.
     */
    private void restartSession(final int closeCode) {
        if (!sessionIdle) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        } else {
            sessionIdle = false;
        }
        logVerbose("Restarting Session With No Upgrade");

        RequestParams params = new RequestParams(buildSessionParams());
        params.put(Keys.STARTED_AT, String.valueOf(sessionStartTime));
        params.put(Keys.DEVICE_DATA, sessionContext.getDeviceData().toString());
        params.put(Keys.DEVICE_ID, DeviceInfo.getDeviceId(appContext));
        params.put(Keys.WIFI, NetworkState.isWifiOn() ? "on" : "off");
        params.put(Keys.IDENTITY, userAttributes.getIdentity());

        try {
            // Tells the server not to offer the update again. The JSON round trip only rewrites
            // the quotes, and a parse failure simply leaves the option out.
            String newOptions = "{'ignore-auto-update':true}";
            JSONObject jsonObject = new JSONObject(newOptions);
            params.put("options", jsonObject.toString());
        } catch (JSONException e) {
            // ignore
        }

        httpClient.startSession(params, serverCallback);

        if (eventQueue != null) {
            // The dialog's close code is queued on the event queue with the restart.
            eventQueue.addEvent(new CrashEvent(closeCode));
        }
    }

    public void sendFeedback(String content) {
        // Seconds since the session start, as a float: feedback 2500 ms in gives 2.5. It is sent
        // at once on its own request, not through the event queue.
        final float atTime = (System.currentTimeMillis() - sessionStartTime) / 1000F;

        RequestParams params = new RequestParams(buildSessionParams());
        params.put("sessionToken", sessionState.getSessionToken());
        params.put("text", content);
        params.put("timestamp", String.valueOf(atTime));

        httpClient.sendFeedback(params, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.v(Constants.LANVIZA_FILTER_TAG, "Nice! Feedback sent " + response);
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                Log.e(Constants.LANVIZA_FILTER_TAG, "Failed to send user feedback: " + response, throwable);
            }
        });
    }

    /**
     * Stores location data in event queue
     *
     * @param location
     */
    public void recordLocation(Location location) {
        // Does nothing until startSession has made the module and a config exists. The flush sends
        // each location right away instead of waiting for a periodic tick.
        if (sessionConfig == null || locationModule == null) {
            return;
        }

        if (sessionConfig.isLocationEnabled()) {
            locationModule.onLocation(location);
            locationModule.flush();
        }
    }

    /**
     * Stores audio data in event queue
     *
     * @param audioSample
     */
    public void recordAudio(AudioSample audioSample) {
        // Samples are dropped until startSession has created the sender.
        if (audioSender != null)
            audioSender.sendSample(audioSample);
    }

    /**
     * Queued with no check for an active session, unlike logNetworkEvent.
     */
    public void logCustomEvent(final String eventName) {
        // custom user event
        final Map props = new HashMap(1);
        props.put("name", eventName);

        final Event event = new Event(25, props);
        eventQueue.addEvent(event);
    }

    public void setUserId(final String userId) {
        userAttributes.setUserId(userId);
    }

    public boolean hasUserAttribute(final String key, final String value) {
        // Returns whatever the user module's setAttribute returns.
        return userAttributes.setAttribute(key, value);
    }

    public void addUserAttributes(final String attribute, final Map with) {
        userAttributes.setIdentity(attribute, with);
    }

    public String getSessionUrl() {
        return sessionContext.getSessionUrl();
    }

    public void stop() {

        // The stop event is queued only for a live session; endSession runs either way.
        if (sessionContext.isSessionActive()) {
            eventQueue.addEvent(19);
        }

        endSession();

    }

    private void endSession() {
        // Locked on the current state object. Since the field is swapped inside the block, later
        // blocks that lock on sessionState use the new object.
        synchronized (sessionState) {
            moduleManager.onSessionStopped();

            final SessionState state = sessionState;
            // maybeRestartSession() passes it on as the previous session URL.
            lastSessionUrl = getSessionUrl();

            logVerbose("Stop session: " + lastSessionUrl);

            // The state's timer carries every task from installHooks, so cancelling it stops
            // metrics, view scans, heartbeats, crash reinstalls, screenshots and the length limit
            // together.
            Timer timer = state.getTimer();
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            if (eventQueue != null) {
                eventQueue.stop();
            }

            if (screenshotTask != null) {
                screenshotTask.stop();
                screenshotTask = null;
            }

            if (logReader != null) {
                logReader.shutdown();
                logReader = null;
            }

            cancelTimers();

            // The fresh state object means the next session starts from an empty state.
            this.sessionState = new SessionState();

            for (SessionStateListener listener : sessionListeners) {
                listener.onSessionStopped();
            }
        }
    }

    public void reportError(Throwable exception) {
        moduleManager.reportError(exception);
    }

    /**
     * Starts with no previous session URL to link.
     */
    void startSession(Context context) {
        startSession(context, null);
    }

    /**
     * Builds the session's local objects and posts the start request. The session becomes active
     * only when handleServerResponse gets an "ok" answer, and tasks are installed only then.
     */
    void startSession(final Context context, String previousSessionUrl) {
        if (!sessionIdle) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        } else {
            logVerbose("Using LanviZa server endpoint: " + endpointUrl);
            sessionIdle = false;
        }
        logVerbose("Starting new session, " + this + ", previous session url = " + previousSessionUrl + ". 1.9.7");

        // Every relative timestamp in this session, such as logs, network events and feedback, is
        // measured from this value.
        sessionStartTime = System.currentTimeMillis();

        // The logger must write to the queue in use now.
        sessionLogger.setEventQueue(eventQueue);

        appContext = context.getApplicationContext();

        moduleManager.onSessionStarting(appContext);

        // if there's an upgrade, add previous session url to this one
        if (previousSessionUrl != null) {
            // The earlier session's URL is queued, so the server can link the two sessions.
            eventQueue.addEvent(18, "previousSessionUrl", previousSessionUrl);
        }

        // The context's class name becomes the first session name.
        setSessionName(context.getClass().getName());

        //check for crash enabled options
        if (sessionOptions.getBoolean("enableCrashReporter", true)) {
            CrashHandler.install(this);
        } else {
            CrashHandler.uninstall();
        }

        // Crash reports saved on disk by an earlier run, and any pending uploads, are sent first
        // through the current client.
        crashReporter = new CrashReporter(httpClient, sessionContext.getFilesDirPath());
        crashReporter.sendPending();
        PendingUploads.send(sessionContext.getFilesDirPath(), httpClient);

        audioSender = new AudioSender(sessionContext);

        // Rebuilt on every start. NetworkState, the location module and buildSessionParams read it
        // just below.
        systemServices = new SystemServices(appContext);

        NetworkState.init(systemServices.connectivityManager, systemServices.wifiManager);

        periodicTask = new PeriodicTask();

        locationModule = new LocationModule(eventQueue, systemServices.locationManager);

        // The queue needs a storage path before any offline store, such as the one
        // serverCallback.onFailure does.
        eventQueue.setStoragePath(sessionContext.getFilesDirPath());

        // reuse previously used settings
        final String cachedOptions = getCachedOptions(appContext);
        if (cachedOptions != null) {
            Log.d(Constants.LANVIZA_FILTER_TAG, "Cached options was found '" + cachedOptions + "'");
        }

        // reload configuration with serialized/cached options
        loadSessionConfig(cachedOptions);

        // Needs the config just loaded, since configureFeedbackShake reads it.
        setupFeedbackForm();

        final RequestParams params = new RequestParams(buildSessionParams());
        params.put(Keys.STARTED_AT, String.valueOf(sessionStartTime));
        params.put(Keys.DEVICE_DATA, sessionContext.getDeviceData().toString());
        params.put(Keys.DEVICE_ID, DeviceInfo.getDeviceId(appContext));
        params.put(Keys.WIFI, NetworkState.isWifiOn() ? "on" : "off");
        params.put(Keys.IDENTITY, userAttributes.getIdentity());

        boolean hasNetwork = sessionInfoModule.hasNetworkAccess(appContext);
        params.put(Keys.HAS_NETWORK_ACCESS, hasNetwork ? "true" : "false");
        long lastSessionMillis = sessionInfoModule.getLastSessionTime(appContext);

        // A stored time of 0 or below means no earlier session, so the field is left out.
        // Otherwise it is whole seconds, for example 90500 ms ago gives "90".
        if (lastSessionMillis > 0) {
            long seconds = (System.currentTimeMillis() - lastSessionMillis) / 1000L;
            params.put(Keys.SECONDS_SINCE_LAST_SESSION, String.valueOf(seconds));
        }
        String userId = sessionOptions.getString(Keys.USER_ID);
        if (userId != null) {
            params.put(Keys.USER_ID, userId);
        }

        String deviceId = DeviceInfo.getHardwareId(appContext);
        if (deviceId != null) {
            params.put(Keys.HARDWARE_ID, deviceId);
        }
        // Only tells the server that events are encrypted. No key material is sent here.
        if (encryptor != null) {
            params.put(Keys.ENCRYPTED, "1");
        }
        // The answer arrives on serverCallback, and its onFinish ends this request's claim on
        // sessionIdle.
        httpClient.startSession(params, serverCallback);

    }

    /**
     * Releases any earlier form before making a new one, so the old form's resources are let go.
     * Default feedback options are built once and kept for later forms.
     */
    private void setupFeedbackForm() {
        if (feedbackForm != null) {
            releaseFeedbackForm();
            feedbackForm = null;
        }

        feedbackForm = new FeedbackForm(lifecycleCallbacks, sessionContext, appContext, systemServices.sensorManager);

        if (feedbackOptions == null) {
            feedbackOptions = new FeedbackOptions.Builder().build();
        }

        feedbackForm.setOptions(feedbackOptions);
        configureFeedbackShake();
    }

    private void releaseFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.release();
        }
    }

    private void configureFeedbackShake() {
        if (feedbackForm != null && sessionConfig != null) {
            // The enableFeedbackForm option, when set, wins over the server config. It is a list
            // split on "|", and shake is enabled only if the list holds "shake".
            String config = sessionOptions.getString("enableFeedbackForm", null);
            if (config == null) {
                if (sessionConfig.isShakeFeedbackEnabled()) {
                    feedbackForm.enableShake();
                }
            } else {
                // Only the whole string is trimmed, so "button|shake" enables shake but "button|
                // shake" does not.
                List triggerList = Arrays.asList(config.trim().split("\\|"));
                if (triggerList.contains("shake")) {
                    feedbackForm.enableShake();
                }
            }
        }
    }

    /**
     * Modules keep running in the background when the config allows background recording. The
     * feedback form and screenshots are paused either way.
     */
    private void pauseSessionTasks() {
        paused = true;
        if (sessionConfig != null && !sessionConfig.isRecordInBackgroundEnabled()) {
            pauseModules();
        }
        releaseFeedbackForm();
        pauseScreenshots();
    }

    /**
     * Stopping an activity pauses modules even when background recording is allowed, unlike
     * pauseSessionTasks.
     */
    public void onActivityStopped() {
        hidden = true;
        stopTracking();
    }

    /**
     * Clearing paused alone does not resume anything; maybeRestartSession still requires the
     * activity not to be hidden.
     */
    private void resumeModules() {
        paused = false;
        maybeRestartSession();
    }

    public void onActivityStarted() {
        hidden = false;
        maybeRestartSession();
    }

    private void stopTracking() {
        releaseFeedbackForm();
        pauseModules();
        pauseScreenshots();
    }

    /**
     * Runs only when both hidden and paused are clear. It reads lifecycleCallbacks, so it relies
     * on begin having created the tracker.
     */
    private void maybeRestartSession() {
        if (!hidden && !paused) {
            Activity activity = lifecycleCallbacks.getCurrentActivity();
            // A new session starts only if the old one ended and begin has supplied a token and
            // context. It waits while the update dialog or update activity is showing, so an
            // update is not interrupted.
            if (!sessionContext.isSessionActive() && apiToken != null && appContext != null && !autoUpdateDialog.isVisible() && !isAutoUpdateActivity(activity)) {
                startSession(appContext, lastSessionUrl);
            }

            configureFeedbackShake();

            startTracking();

            resumeScreenshots();

        }
    }

    /**
     * Needs periodicTask, which startSession creates.
     */
    private void pauseModules() {
        if (logReader != null) {
            logReader.pauseReading();
        }
        periodicTask.pause();
        viewObserver.pause();
    }

    private void startTracking() {
        if (logReader != null) {
            logReader.resumeReading();
        }
        periodicTask.resume();
        viewObserver.resume();
    }

    private void pauseScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(true);
        }
    }

    private void resumeScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(false);
        }
    }

    /**
     * Runs one capture on the caller's thread instead of waiting for the 250 ms timer.
     */
    public void captureScreenshot() {
        if (screenshotTask != null) {
            screenshotTask.run();
        }
    }

    /**
     * Handles the JSON answer to a start request. Any parse or lookup error, such as a missing
     * field, is caught and logged, leaving whatever state was set before the failure.
     */
    private void handleServerResponse(String response) {
        logVerbose("Received: " + response);

        try {
            JSONObject jsonObject = new JSONObject(response);

            String status = jsonObject.getString("status");
            // The log message here links code 107 to the wrong app token.
            if (status != null && status.equals("fail") && jsonObject.optInt("code", 0) == 107) {
                Log.e(Constants.LANVIZA_FILTER_TAG, "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.lanviza.com/settings/#app-token and referer to the documentation for more information");
            } else if (status != null && status.equals("ok")) {
                String sessionToken = jsonObject.getString("sessionToken");
                String endpointAddress = jsonObject.getString("endpointAddress");

                // update the internal session state
                sessionState.start(sessionToken, httpClientFactory, endpointAddress);

                // save the session data
                sessionData = new SessionData(appContext, jsonObject, endpointUrl);

                // The fresh server options replace the cached ones, and sessionData now saves them
                // for getCachedOptions.
                loadSessionConfig(sessionData.getOptions());

                // check whether the build changed since the last session
                final int buildId = sessionData.getStoredBuildId();
                // A stored build id of -1 means none was recorded. A different stored id queues
                // the previous id and then stores the current one, so the event is sent once per
                // build change.
                if (buildId != -1 && buildId != sessionData.getBuildId()) {
                    eventQueue.addEvent(15, "previousBuildId", buildId);
                    sessionData.setStoredBuildId(sessionData.getBuildId());
                }

                // save credentials
                if (jsonObject.has("credentials")) {
                    // The tester id stored here is what getTesterId reads for later requests.
                    JSONObject credentials = jsonObject.getJSONObject("credentials");
                    int testerId = credentials.getInt("testerId");
                    String secret = credentials.getString("secret");
                    sessionData.setCredentials(testerId, secret);
                }

                // Events queued before the answer are released only now, with the state and
                // endpoint client the queue needs to send them.
                eventQueue.commitPending();
                eventQueue.setSessionState(sessionState);
                eventQueue.setEndpointClient(sessionState.getEndpointClient());
                eventQueue.sendEvents();

                // A user id stored for this device is applied, then the session token is saved
                // against the device id.
                String androidId = ServiceUtils.getAndroidId(appContext);
                String userId = sessionData.lookupUserId(androidId);
                if (userId != null) {
                    sessionData.applyUserId(userId);
                }
                sessionData.saveSession(sessionState.getSessionToken(), androidId);

                if (jsonObject.has("sessionUrl")) {
                    sessionState.setSessionUrl(jsonObject.getString("sessionUrl"));
                }

                // Only later backgroundings use the new value; a background timer already
                // scheduled keeps its old delay.
                if (jsonObject.has("backgroundTimeUntilStopSession")) {
                    backgroundTimeoutMs = jsonObject.getInt("backgroundTimeUntilStopSession");
                }

                // Modules start before the tasks are installed; listeners hear about the start
                // only after both.
                moduleManager.onSessionStarted(appContext, jsonObject);
                installHooks();

                // Every "ok" answer tells listeners that no update is pending.
                for (SessionStateListener listener : sessionListeners) {
                    listener.onSessionStarted(getSessionUrl());
                    listener.onNoAutoUpdateAvailable();
                }
                this.reportToNewRelic();
            } else if (status != null && status.equals("fail")) {

                // A "fail" answer frees the start slot at once, so the code 122 branch below can
                // call startSession.
                sessionIdle = true;

                // Start session fail
                int code = jsonObject.getInt("code");
                for (SessionStateListener listener : sessionListeners) {
                    listener.onSessionFailed();
                }

                // For any code other than 101, listeners also learn that no update is offered.
                if (code != 101) {
                    for (SessionStateListener listener : sessionListeners) {
                        listener.onNoAutoUpdateAvailable();
                    }
                }

                if (code == 101) // Check for AutoUpdate
                {
                    // The dialog takes the update details from the answer and is shown on the
                    // current activity.
                    autoUpdateDialog.setUpdateInfo(jsonObject);
                    autoUpdateDialog.show(lifecycleCallbacks.getCurrentActivity());

                    for (SessionStateListener listener : sessionListeners) {
                        listener.onAutoUpdateAvailable(autoUpdateDialog.getVersion());
                    }
                } else if (code == 122) // endpoint wrong, restart session with correct endpoint
                {
                    // The server's new endpoint and the answer's expiry field are saved. Reading
                    // them back through getEndpointUrl applies the expiry rule and normalizes the
                    // address before the retry.
                    String endpointAddress = jsonObject.getString(Keys.ENDPOINT_ADDRESS);
                    String endpointSecret = jsonObject.optString(Keys.ENDPOINT_EXPIRY_DATE, null);
                    saveEndpoint(appContext, endpointAddress, endpointSecret);
                    setEndpoint(getEndpointUrl(appContext, endpointUrl));
                    startSession(appContext);
                    // If the retry really started, the flag makes this answer's onFinish leave
                    // sessionIdle false, so the slot stays held until the retry's own onFinish.
                    endpointRestartInFlight = !sessionIdle;
                } else {
                    // store the session data (maybe options)
                    sessionData = new SessionData(appContext, jsonObject, endpointUrl);
                    // Even a failed start brings options, so the config and feedback form follow
                    // them.
                    loadSessionConfig(sessionData.getOptions());
                    setupFeedbackForm();

                    logVerbose("Start session fail (code: " + code + ")");
                }
            } else {
                logVerbose("Can't start session");
            }
        } catch (Throwable exception) {
            logError("Throwable", exception);
        }
    }

    /**
     * Looks up an optional agent class by reflection and sets the session URL as an attribute on
     * it. If the class or method is absent, the error is ignored.
     */
    private void reportToNewRelic() {
        try {
            Class.forName("com.newrelic.agent.android.NewRelic").getMethod("setAttribute", String.class, String.class).invoke(null, "LanviZa URL", getSessionUrl());
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Options are a comma-separated list, for example "a,b" gives two tokens; null gives an empty
     * array. The new config is also handed to the event queue.
     */
    private void loadSessionConfig(String options) {
        String[] tokens = {};
        if (options != null) {
            tokens = options.split(",");
        }

        SessionConfigBuilder configBuilder = new SessionConfigBuilder(appContext, sessionOptions);

        sessionConfig = configBuilder.build(tokens);

        eventQueue.setSessionConfig(sessionConfig);
    }

    /**
     * Schedules the session's tasks on the timer that sessionState.start created. Without that
     * timer there is no started session, and nothing is installed.
     */
    private void installHooks() {

        logVerbose("Installing hooks");

        Timer timer = sessionState.getTimer();

        if (timer == null) {
            logVerbose("Can't install hooks, there is no valid session");
            return;
        }

        // start monitoring the log output from the device
        if (sessionConfig.isLogcatEnabled()) {
            // The log device is read directly when it exists; otherwise logcat is read.
            // LogEventListener switches from a failing file reader to logcat.
            logReader = isLogDeviceAvailable() ? new LogFileReader(logEventListener) : new LogcatReader(logEventListener);
            logReader.start();
        }

        // start memory monitoring
        if (sessionConfig.isMemoryEnabled()) {
            // The metric collectors below are added to the one periodicTask, which the timer runs
            // every second.
            periodicTask.add(new MemoryModule(eventQueue));
        }

        // start sensors
        if (sessionConfig.isSensorsEnabled()) {
            sensorModule = new SensorModule(eventQueue);
            periodicTask.add(sensorModule);
        }

        if (sessionConfig.isActivityManagerEnabled()) {
            periodicTask.add(new ProcessModule(eventQueue, systemServices.activityManager));
        }

        // phone signal strength events
        if (sessionConfig.isPhoneSignalEnabled()) {
            // must have permission to read phone state
            if (hasPermission(appContext, "android.permission.READ_PHONE_STATE")) {
                // Without the permission, only an event is queued, so the server can see why the
                // data is missing.
                periodicTask.add(new PhoneStateModule(eventQueue, systemServices.telephonyManager));
            } else {
                eventQueue.addEvent(10);
            }
        }

        // Rebuilt with the server config just loaded, so shake follows the new options.
        setupFeedbackForm();

        // wifi events
        if (sessionConfig.isWifiEnabled()) {
            // we need to have access to wifi state info
            if (hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE")) {
                periodicTask.add(new WifiModule(eventQueue, NetworkState.getWifiManager()));
            } else {
                eventQueue.addEvent(9);
            }
        }

        // network events
        if (sessionConfig.isNetworkStatsEnabled()) {
            periodicTask.add(new NetworkStatsModule(eventQueue, sessionContext));
        }

        // The system and connectivity collectors are always added, whatever the config says.
        periodicTask.add(new SystemModule(eventQueue));
        periodicTask.add(new ConnectivityModule(eventQueue, systemServices.connectivityManager));

        // Starting at once: collectors and the view scan run every 1000 ms and the heartbeat every
        // 60000 ms. All share the timer's single thread.
        timer.schedule(periodicTask, 0, 1000);
        timer.schedule(new ViewScanTask(), 0, 1000);
        timer.schedule(new HeartbeatTask(), 0, 60 * 1000);

        // The handler is installed again after 5000 ms, which puts it back as the handler if
        // something replaced it during startup.
        if (sessionOptions.getBoolean("enableCrashReporter", true)) {
            timer.schedule(new CrashReportTask(), 5000);
        }

        // Locked so that endSession, which also locks on the state, cannot clear the task while a
        // new one is being set up. Any old task is stopped first.
        if (sessionConfig != null && sessionConfig.isScreenshotsEnabled()) {
            synchronized (sessionState) {
                if (screenshotTask != null) {
                    screenshotTask.stop();
                }
                // The listener links capture results to the network-available state and to the
                // sensor module's byte count.
                screenshotTask = new ScreenshotTask(eventQueue, sessionConfig, sessionContext, lifecycleCallbacks, new ScreenshotTask.ScreenshotListener() {
                    @Override
                    public void onFailed() {
                        SessionManager.this.onDataNetworkUnavailable();
                    }

                    @Override
                    public void onSent(int jpegSize) {

                        if (sensorModule != null) {
                            sensorModule.record(0L, jpegSize);
                        }

                        SessionManager.this.onDataNetworkAvailable();
                    }

                    @Override
                    public void onCaptureTime(long time) {
                        Log.d(Constants.LANVIZA_FILTER_TAG, "Screenshot took " + time + " Millis, ScreenshotTask is aborted!");
                        // A capture that takes too long cancels the screenshot task for the rest
                        // of the session and queues an event saying so.
                        screenshotTask.cancel();
                        eventQueue.addEvent(11);
                    }
                });

                screenshotTask.setEncryptor(encryptor);
                timer.schedule(screenshotTask, 0, 250);
            }
        }

        // Ends the session after the configured length, in ms. A value of -1 means no limit.
        if (sessionConfig.getMaxSessionLength() != -1) {
            TimerTask timerTask = new SessionTimeoutTask();
            timer.schedule(timerTask, sessionConfig.getMaxSessionLength());
        }
    }

    /**
     * A null context counts as not granted.
     */
    private boolean hasPermission(Context context, final String permission) {
        boolean isGranted = false;

        if (context == null) {
            logVerbose("Can't check if " + permission + " exist, context is null");
        } else if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            isGranted = true;
        }
        return isGranted;
    }

    /*
     * ----------------------------------------------------------
     * Crash Reporter Interface
     * ----------------------------------------------------------
     */
    @Override
    public void onCrash(Thread uncaughtExceptionThread, Throwable exception) {
        // Runs on the crashing thread. For a live session it first sends queued events
        // synchronously and takes a screenshot when enabled, so both happen before the process
        // goes down.
        FrameData frameData = null;
        final Map props = new HashMap();
        if (sessionContext.isSessionActive()) {
            eventQueue.flushSync();

            if (sessionConfig != null && sessionConfig.isScreenshotsEnabled()) {
                frameData = ScreenshotTask.captureScreenshot(sessionContext);
            }
        }

        // The crash report carries the common session parameters plus device data, user id,
        // attributes, a time in whole seconds, the message and the full stack trace.
        final Map params = buildSessionParams();
        params.put(Keys.DEVICE_DATA, sessionContext.getDeviceData().toString());
        params.put(Keys.USER_ID, sessionContext.getUserId());
        params.put("sessionAttributes", sessionContext.getSessionAttributes().toString());
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("message", exception.getMessage());
        final String stackTrace = ExceptionUtils.getStackTrace(exception);
        params.put("stackTrace", stackTrace);

        // crashReporter is created in startSession, so this path expects a session to have been
        // started.
        crashReporter.report(sessionState.getSessionToken(), params);

        // report the crash to the modules as well
        moduleManager.onCrash(appContext, frameData);
    }

    /**
     * Fires once when the configured maximum length is reached.
     */
    private class SessionTimeoutTask extends TimerTask {

        @Override
        public void run() {
            logVerbose("Session is longer than limit of " + Math.floor(sessionConfig.getMaxSessionLength()) + " seconds");

            for (SessionStateListener listener : sessionListeners) {
                // Listeners get the length in whole seconds, for example 600000 ms gives 600.
                listener.onSessionLengthReached(sessionConfig.getMaxSessionLength() / 1000);
            }

            eventQueue.addEvent(new PingEvent());

            // One last collection runs before the task stops, so the final metrics are queued
            // before endSession.
            periodicTask.run();
            periodicTask.stop();

            endSession();
        }
    }

    /**
     * Puts the crash handler back 5 seconds after the hooks are installed.
     */
    private class CrashReportTask extends TimerTask {

        @Override
        public void run() {
            CrashHandler.install(SessionManager.this);
        }
    }

    /**
     * Every minute it queues a heartbeat and sends the queue, so events also go out during quiet
     * periods.
     */
    private class HeartbeatTask extends TimerTask {

        @Override
        public void run() {
            if (eventQueue != null) {
                // send heartbeat
                Event event = new Event(0);
                eventQueue.addEvent(event);
                eventQueue.sendEvents();
            }
        }
    }

    /**
     * Rescans root views every second, so windows that appear later are observed too.
     */
    private class ViewScanTask extends TimerTask {

        @Override
        public void run() {
            View[] rootViews = ViewFinder.getRootViews();
            if (rootViews != null) {
                for (View v : rootViews) {
                    // Each root view gets an observer, but the field keeps only the one for the
                    // last view in the array. A new observer starts paused if collection is
                    // paused.
                    viewObserver = ViewTracker.observe(
                            v, eventQueue, sessionConfig, viewHider);
                    if (periodicTask.isPaused()) {
                        viewObserver.pause();
                    }
                }
            }
        }
    }

    /**
     * Receives lines from the current log reader and turns them into timed log events, encrypted
     * when a key is set.
     */
    class LogEventListener implements LogListener {
        /**
         * Shared between calls to computeTimestamp, so log lines with the same timestamp get
         * distinct values.
         */
        long lastTimestamp = 0;
        int duplicateCount = 0;

        LogFilter logFilter = new LogFilter();

        @Override
        public void onLog(long timestamp, String level, String tag, String message) {
            try {
                // A message that is not an integer throws, and the catch below drops it silently.
                if (SECURE_VIEW_ID_KEY.equals(tag)) {
                    final Integer secureViewId = Integer.valueOf(message);
                    viewHider.addHiddenId(secureViewId);
                } else if (logFilter.accept(level, tag, message)) {
                    // Check if this log and tag is acceptable
                    LanviZa.LogEventFilter customFilter = logEventFilter;
                    if (customFilter == null || customFilter.accept(level, tag, message)) {
                        // skip logs written before the session started
                        if (timestamp >= sessionContext.getSessionStartTime()) {
                            // Lines older than the session start were skipped above, so the value
                            // is never negative.
                            final double deltaTimestamp = computeTimestamp(timestamp, sessionContext.getSessionStartTime());
                            // An encrypted message is Base64 text without line breaks.
                            if (encryptor != null) {
                                eventQueue.addEvent(new TimedLogEvent(deltaTimestamp,
                                        level, tag, Base64.encodeToString(encryptor.encrypt(message.getBytes("UTF-8")), Base64.NO_WRAP)));
                            } else {
                                eventQueue.addEvent(new LogEvent(deltaTimestamp,
                                        level, tag, message));
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // ignore
            }
        }

        double computeTimestamp(long timestamp, long sessionStartTimestamp) {
            long deltaTimestamp = 1000 * (timestamp - sessionStartTimestamp);

            // A new time resets the counter. Only runs of the same time in a row are spread apart.
            if (lastTimestamp == deltaTimestamp) {
                deltaTimestamp += (++duplicateCount);
            } else {
                duplicateCount = 0;
                lastTimestamp = deltaTimestamp;
            }

            return deltaTimestamp / 1000000.0;
        }

        /**
         * Locked on the state so the reader swap cannot happen at the same time as endSession
         * shutting the reader down.
         */
        @Override
        public void onReaderFailed() {
            synchronized (sessionState) {

                if (logReader instanceof LogFileReader) {
                    if (sessionState == null) {
                        logVerbose("Don't start LogcatReader, there is no session!");
                    } else {
                        logVerbose("LogFileReader fail, start LogcatReader");

                        logReader.shutdown();
                        logReader = new LogcatReader(this);
                        logReader.start();

                        logVerbose("Started a new log reader " + logReader);
                    }
                } else {
                    // A failing logcat reader has no fallback; an event is queued and sent so the
                    // server learns that log capture stopped.
                    eventQueue.addEvent(3);
                    eventQueue.sendEvents();
                }
            }
        }
    }

    /**
     * Queues an event only on a change from unavailable to available, so repeated successful
     * captures add one event per change. Queued events are sent at once.
     */
    private void onDataNetworkAvailable() {
        if (sessionContext.isSessionActive() && !sessionState.isDataNetworkAvailable()) {
            // data network is now available.
            sessionState.setDataNetworkAvailable(true);
            Map props = new HashMap(2);
            props.put("data", "true");
            Event networkEvent = new Event(15, props);
            eventQueue.addEvent(networkEvent);

            Log.d(Constants.LANVIZA_FILTER_TAG, "Data network is available again");

            eventQueue.sendEvents();
        }
    }

    /**
     * Also only on a change; nothing is sent here, since the network is down.
     */
    private void onDataNetworkUnavailable() {
        if (sessionContext.isSessionActive() && sessionState.isDataNetworkAvailable()) {
            // data network is unavailable
            sessionState.setDataNetworkAvailable(false);
            Map props = new HashMap(2);
            props.put("data", "false");
            Event networkEvent = new Event(15, props);
            eventQueue.addEvent(networkEvent);

            Log.d(Constants.LANVIZA_FILTER_TAG, "Data network is unavailable");
        }
    }

    /************************************************************************************
     * Logging
     ***********************************************************************************/

    private static void logVerbose(String message) {
        Log.v(Constants.LANVIZA_FILTER_TAG, message);
    }

    private static void logError(String message, Throwable exception) {
        Log.e(Constants.LANVIZA_FILTER_TAG, message, exception);
    }

    /************************************************************************************
     * Check for log device readiness
     ***********************************************************************************/

    /**
     * Checks whether the log device /dev/log/main exists on this device.
     *
     * @return true if the log device exists, false otherwise.
     */
    private static boolean isLogDeviceAvailable() {
        // installHooks uses this to choose between reading the log device directly and running
        // logcat.
        final File device = new File("/dev/log/main");
        return device.exists();
    }

    /************************************************************************************
     * Configuration support
     ***********************************************************************************/

    /**
     * Sets the options used by the feedback form.
     *
     * @param options Configuration options
     */
    public void setFeedbackOptions(FeedbackOptions options) {
        // A form that exists now is updated at once; later forms take these options in
        // setupFeedbackForm.
        this.feedbackOptions = options;

        if (feedbackForm != null)
            feedbackForm.setOptions(this.feedbackOptions);
    }

    /**
     * Sets a custom endpoint. The address is normalized before use.
     *
     * @param endpoint the endpoint address.
     */
    public void setEndpoint(String endpoint) {
        // The client is rebuilt at once, and this address is used until begin, which replaces it
        // again with any saved, unexpired endpoint.
        this.endpointUrl = normalizeUrl(endpoint);
        this.httpClient = httpClientFactory.create(endpointUrl);
    }

    /**
     * Make sure that the supplied URL uses https, ends with a slash and contains the `services` part.
     *
     * @param url the URL to normalize.
     * @return the normalized URL.
     */
    private String normalizeUrl(String url) {
        // replace the `http` scheme with `https`
        if (url.contains("http://")) {
            url = url.replace("http", "https");

        } else if (!url.contains("https")) {
            // if there is no scheme, add HTTPS
            url = "https://" + url;
        }

        // check if endpoint ends with / to make sure you can append later
        if (!url.endsWith("/")) {
            url += "/";
        }

        // if `services` is missing, append it to the end of the endpoint
        if (!url.contains("services")) {
            url += "services/";
        }

        return url;
    }

    /************************************************************************************
     * Custom logging
     ***********************************************************************************/

    /**
     * Records a log line as a session event.
     *
     * @param tag     the log tag
     * @param message the log message
     */
    public void logError(String tag, String message) {
        // Adds one line with level "V", timed in seconds from the session start: 1500 ms in gives
        // 1.5. Any error, such as an encryption failure, drops the line.
        if (eventQueue != null) {
            try {
                // Seconds since the session start, as the log lines read from logcat carry.
                double timestamp = (System.currentTimeMillis() - sessionStartTime) / 1000.0;
                // Encrypted the same way as lines from the log reader.
                if (this.encryptor != null) {
                    eventQueue.addEvent(new TimedLogEvent(timestamp, "V", tag, Base64.encodeToString(this.encryptor.encrypt(message.getBytes("UTF-8")), Base64.NO_WRAP)));
                } else {
                    eventQueue.addEvent(new LogEvent(timestamp, "V", tag, message));
                }
            } catch (Throwable t) {
            }
        }
    }

    /************************************************************************************
     * File upload support
     ***********************************************************************************/

    /**
     * Passes the file to the modules to be attached to the session.
     *
     * @param file the file to upload.
     */
    public void uploadFile(File file) {
        // The module manager hands the file to the registered modules.
        moduleManager.uploadFile(file);
    }

    private void dismissFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.dismiss();
        }
    }

    /************************************************************************************
     * Endpoint update support
     ***********************************************************************************/
    String getEndpointUrl(Context context, String defaultEndpointUrl) {
        // The saved endpoint, or the default when none is saved, is returned unless its expiry has
        // passed.
        SharedPreferences preferences = context.getApplicationContext().
                getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);
        final String savedEndpoint = preferences.getString(Keys.ENDPOINT, defaultEndpointUrl);
        final String endpointExpiry = preferences.getString(Keys.ENDPOINT_EXPIRY, null);

        // By default, assume the endpoint has not expired.
        boolean endpointExpired = false;

        // Check for an endpoint expiry date; an unreadable date counts as expired.
        if (endpointExpiry != null) {
            try {
                Date today = new Date();
                Date expiryDate = DATE_FORMAT.parse(endpointExpiry);
                // The expiry is a day, which parses to midnight at its start, so the saved
                // endpoint already counts as expired during the expiry day itself.
                endpointExpired = today.after(expiryDate);
            } catch (Exception exception) {
                endpointExpired = true;
            }
        }

        // An expired endpoint falls back to the given default; the saved entry itself is not
        // removed.
        return endpointExpired ? defaultEndpointUrl : savedEndpoint;
    }


    /**
     * Stores an endpoint that is reported by the server.
     *
     * @param context  used to access the shared preferences.
     * @param endpoint the endpoint to store.
     * @param expiry   the endpoint expiry date.
     */
    void saveEndpoint(Context context, String endpoint, String expiry) {
        // Stored without waiting for the write to finish; getEndpointUrl reads the values back.
        SharedPreferences savedEndpoint = context.getApplicationContext().getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);
        savedEndpoint.edit().putString(Keys.ENDPOINT, endpoint).putString(Keys.ENDPOINT_EXPIRY, expiry).apply();
    }

    public void addSessionListener(SessionStateListener listener) {
        // Adding the same listener twice, by equals, keeps a single entry.
        if (!sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    /************************************************************************************
     * Event Encryption Support
     ***********************************************************************************/

    public void setPublicKey(String key) {
        // Check that the key has been initialized already.
        if (this.encryptor != null) {
            logError(Constants.LANVIZA_FILTER_TAG, "Cannot setPublicKey twice. Request ignored.");
            Log.e(Constants.LANVIZA_FILTER_TAG, "Cannot setPublicKey twice. Request ignored.");
            return;
        }

        // A fresh 32-byte AES key and 16-byte IV are made for this manager. Each is Base64-encoded
        // and then RSA-encrypted with the given public key, so the server can decrypt the events.
        try {
            //Generate key and iv
            RandomBytes randomBytes = new RandomBytes();
            byte[] rawKey = randomBytes.nextBytes(32);
            byte[] rawIv = randomBytes.nextBytes(16);

            //Generate RSA from Public Key
            RsaEncryptor encrypt = new RsaEncryptor(key);

            //Create Encrypted Data
            Map props = new HashMap(4);
            props.put("type", 28);
            props.put("version", 1);
            // The encrypted key and IV go out as a queued event before the encryptor is set, so
            // that event itself is not AES-encrypted.
            props.put("aesKey", encrypt.encrypt(Base64.encodeToString(rawKey, Base64.NO_WRAP).getBytes("UTF-8")));
            props.put("aesIv", encrypt.encrypt(Base64.encodeToString(rawIv, Base64.NO_WRAP).getBytes("UTF-8")));
            eventQueue.addEvent(new Event(16, props));

            //Set our internal encrypting process
            this.encryptor = new AesEncryptor(rawKey, rawIv, false);
        } catch (Exception e) {
            logError(Constants.LANVIZA_FILTER_TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            Log.e(Constants.LANVIZA_FILTER_TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            eventQueue.addEvent(new CustomEvent(29));
            // After a failure the encryptor is still non-null, so later setPublicKey calls are
            // refused. The ENCRYPTED parameter is also set on the next start request.
            this.encryptor = new NullEncryptor();
        }
    }

    /**
     * Needs appContext, which startSession or checkForUpdates sets.
     */
    void unregisterLifecycle() {
        if (appContext != null) {
            ((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * True when no start request is outstanding.
     */
    boolean isSessionIdle() {
        return this.sessionIdle;
    }


}
