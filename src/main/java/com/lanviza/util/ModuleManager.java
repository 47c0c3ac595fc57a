package com.lanviza.util;

import android.app.Activity;
import android.content.Context;

import com.lanviza.core.SessionModule;
import com.lanviza.modules.capture.FrameData;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Hands each session hook on to every registered module, in the order they were registered.
 */
public class ModuleManager {

    private final List<SessionModule> modules = new CopyOnWriteArrayList<>();

    public void register(SessionModule module) {
        modules.add(module);
    }

    public void onSessionStarting(Context context) {
        for (SessionModule module : modules) {
            module.onSessionStarting(context);
        }
    }

    public void onSessionStarted(Context context, JSONObject response) {
        for (SessionModule module : modules) {
            module.onSessionSettings(context, response);
        }
    }

    public void onSessionStopped() {
        for (SessionModule module : modules) {
            module.onSessionStopped();
        }
    }

    public void onActivityPaused(Activity activity) {
        for (SessionModule module : modules) {
            module.onActivityPaused(activity);
        }
    }

    public void onActivityResumed(Activity activity) {
        for (SessionModule module : modules) {
            module.onActivityResumed(activity);
        }
    }

    public void onCrash(Context context, FrameData frame) {
        for (SessionModule module : modules) {
            module.onCrash(context, frame);
        }
    }

    public void onOffline() {
        for (SessionModule module : modules) {
            module.onOffline();
        }
    }

    public void reportError(Throwable error) {
        for (SessionModule module : modules) {
            module.reportError(error);
        }
    }

    public void uploadFile(File file) {
        for (SessionModule module : modules) {
            module.uploadFile(file);
        }
    }
}
