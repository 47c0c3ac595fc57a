package com.lanviza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The app's package facts and the device's ids.
 */
public final class DeviceInfo {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context, 0);
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context, 0);
        return info != null ? info.versionName : null;
    }

    public static String getAppName(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getTargetSdkVersion(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static Drawable getAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public static List<String> getActivities(Context context) {
        List<String> names = new ArrayList<>();
        PackageInfo info = packageInfo(context, PackageManager.GET_ACTIVITIES);
        if (info != null && info.activities != null) {
            for (ActivityInfo activity : info.activities) {
                names.add(activity.name);
            }
        }
        return names;
    }

    public static List<String> getPermissions(Context context) {
        PackageInfo info = packageInfo(context, PackageManager.GET_PERMISSIONS);
        return info != null && info.requestedPermissions != null
                ? Arrays.asList(info.requestedPermissions) : new ArrayList<String>();
    }

    /**
     * An id made for this installation on first use and kept in the preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
        String id = preferences.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    /**
     * The hardware serial number, null where the platform does not give it.
     */
    public static String getHardwareId(Context context) {
        String serial = Build.SERIAL;
        return serial == null || Build.UNKNOWN.equals(serial) ? null : serial;
    }

    private static PackageInfo packageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
