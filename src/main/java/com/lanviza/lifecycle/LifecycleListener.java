package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;

/**
 * Hears what {@link ActivityLifecycleTracker} makes of the activities' lifecycle.
 */
public interface LifecycleListener {

    /**
     * The last started activity was stopped.
     */
    void onBackground();

    /**
     * An activity started again after the app went to the background.
     */
    void onForeground(Context context);

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);

    /**
     * @param name the class name of the resumed activity
     */
    void onActivityNameChanged(String name);
}
