package com.lanviza.session.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.EditText;

import com.lanviza.FeedbackOptions;
import com.lanviza.LanviZa;
import com.lanviza.control.CaptureBlocker;
import com.lanviza.lifecycle.ActivityLifecycleTracker;
import com.lanviza.lifecycle.SessionContext;

/**
 * A dialog on the current activity with one text field; Send posts the text as session feedback.
 * With shake enabled, shaking the device opens it.
 */
public class FeedbackForm {

    /** Acceleration, in multiples of gravity, that counts as a shake. */
    private static final float SHAKE_THRESHOLD = 2.5f;
    private static final long SHAKE_PAUSE_MS = 1000;

    private final ActivityLifecycleTracker tracker;
    private final SensorManager sensorManager;
    private FeedbackOptions options;
    private AlertDialog dialog;
    private EditText text;
    /** Text of a form that an activity pause closed, shown again on resume; null when none. */
    private String pausedText;
    private boolean shakeEnabled;
    private long lastShake;

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            long now = System.currentTimeMillis();
            if (force > SHAKE_THRESHOLD && now - lastShake > SHAKE_PAUSE_MS) {
                lastShake = now;
                show();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public FeedbackForm(ActivityLifecycleTracker tracker, SessionContext sessionContext, Context context, SensorManager sensorManager) {
        this.tracker = tracker;
        this.sensorManager = sensorManager;
    }

    public void setOptions(FeedbackOptions options) {
        this.options = options;
    }

    public void show() {
        show("");
    }

    private void show(String initialText) {
        Activity activity = tracker.getCurrentActivity();
        if (activity == null || dialog != null) {
            return;
        }
        text = new EditText(activity);
        text.setHint(options.getHint());
        text.setText(initialText);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(options.getTitle())
                .setView(text)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        send(text.getText().toString());
                        dialog = null;
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        dialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        dialog = null;
                    }
                })
                .show();
        CaptureBlocker.blockWhileShown(dialog);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void enableShake() {
        if (shakeEnabled || sensorManager == null) {
            return;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeEnabled = accelerometer != null
                && sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void release() {
        if (shakeEnabled) {
            sensorManager.unregisterListener(shakeListener);
            shakeEnabled = false;
        }
        dismiss();
    }

    public void onActivityPaused() {
        if (dialog != null) {
            pausedText = text.getText().toString();
            dismiss();
        }
    }

    public void onActivityResumed() {
        if (pausedText != null) {
            show(pausedText);
            pausedText = null;
        }
    }

    /**
     * The SDK's own feedback request, SessionManager.sendFeedback.
     */
    private void send(String content) {
        LanviZa.getInstance().sendFeedback(content);
    }
}
