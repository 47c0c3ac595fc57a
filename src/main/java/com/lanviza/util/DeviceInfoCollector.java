package com.lanviza.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device data sent with each start: model, OS, screen, locale and memory.
 */
public class DeviceInfoCollector {

    public JSONObject collect(Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("brand", Build.BRAND);
            data.put("model", Build.MODEL);
            data.put("device", Build.DEVICE);
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("apiLevel", Build.VERSION.SDK_INT);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            data.put("screenWidth", metrics.widthPixels);
            data.put("screenHeight", metrics.heightPixels);
            data.put("screenDensity", metrics.densityDpi);
            data.put("locale", Locale.getDefault().toString());
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
            data.put("totalMemory", memory.totalMem);
        } catch (JSONException e) {
            // only non-finite numbers are refused, and there are none here
        }
        return data;
    }
}
