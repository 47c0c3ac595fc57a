// Stand-in for OpenCV's Android-only org.opencv.android.OpenCVLoader: loads the openpnp OpenCV natives.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    /** Loads the natives bundled with the OpenCV jar; true when they are usable. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "OpenCV natives not loaded", e);
            return false;
        }
    }

    /** There is no OpenCV Manager: loads the bundled natives and reports the outcome to the callback. */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
