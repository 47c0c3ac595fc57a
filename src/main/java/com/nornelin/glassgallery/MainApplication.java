/*
 * Sets up process-wide libraries when the app process starts: first the Fresco image pipeline,
 * then the SDK started with an app token, then OpenCV. OpenCV is first looked for inside the app
 * package with initDebug. Only if that fails does it fall back to asynchronous loading through the
 * OpenCV Manager, whose callback just logs the outcome.
 */
package com.nornelin.glassgallery;

import android.app.Application;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lanviza.LanviZa;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco has to be initialized before any Fresco view is inflated, so it runs first in
        // onCreate.
        Fresco.initialize(this);
        // LanviZa.begin starts the SDK for this process with the token given here.
        LanviZa.begin(this, "YOUR_LANVIZA_APP_TOKEN");

        /**
         * Initialize OpenCV.
         */
        if (!OpenCVLoader.initDebug()) {
            Log.d("openCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            // initAsync returns before loading finishes, so onCreate can end while OpenCV is still
            // unavailable; code that uses OpenCV Mats must not run until SUCCESS reaches this
            // callback.
            OpenCVLoader.initAsync("3.0.0", MainApplication.this, new BaseLoaderCallback(this) {
                @Override
                public void onManagerConnected(int status) {
                    super.onManagerConnected(status);


                    // Only SUCCESS means the library is usable; every other status is just logged,
                    // and nothing retries the load.
                    switch (status) {
                        case LoaderCallbackInterface.SUCCESS: {
                            Log.d("openCV", "OpenCV library found inside package. Using it! : " + String.valueOf(status));
                            break;
                        }
                        case LoaderCallbackInterface.INSTALL_CANCELED: {
                            Log.d("openCV", "OpenCV library instalation was canceled by user");
                            break;
                        }
                        case LoaderCallbackInterface.INCOMPATIBLE_MANAGER_VERSION: {
                            Log.d("openCV", "OpenCV Manager Service is uncompatible with this app!");
                            break;
                        }
                        case LoaderCallbackInterface.MARKET_ERROR: {
                            Log.e("openCV", "Package installation failed!");
                            break;
                        }
                        default: {
                            Log.e("openCV", "OpenCV loading failed!");
                        }
                        break;
                    }
                }
            });

        } else {
            Log.d("openCV", "OpenCV installed");
        }


    }
}
