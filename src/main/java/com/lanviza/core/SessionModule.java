package com.lanviza.core;

import android.app.Activity;
import android.content.Context;

import com.lanviza.modules.capture.FrameData;

import java.io.File;

import org.json.JSONObject;

/**
 * A part of the SDK that hears the session's hooks through the ModuleManager. Every hook does
 * nothing unless the module overrides it.
 */
public abstract class SessionModule {

    /**
     * The server's answer to a started session.
     */
    public void onSessionSettings(Context context, JSONObject settings) {
    }

    public void onSessionStarting(Context context) {
    }

    public void onSessionStopped() {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onCrash(Context context, FrameData frame) {
    }

    public void onOffline() {
    }

    public void reportError(Throwable error) {
    }

    public void uploadFile(File file) {
    }
}
