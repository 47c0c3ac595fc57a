package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Counts the started activities: the last one stopping sends the app to the background, the next
 * one starting brings it back. Remembers the resumed activity.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final Context context;
    private final LifecycleListener listener;
    private Activity currentActivity;
    private int startedCount;
    private boolean inBackground;

    public ActivityLifecycleTracker(Context context, LifecycleListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1 && inBackground) {
            inBackground = false;
            listener.onForeground(context);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        listener.onActivityResumed(activity);
        listener.onActivityNameChanged(activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Activities started before the tracker was registered are not counted.
        if (startedCount > 0 && --startedCount == 0) {
            inBackground = true;
            listener.onBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
