package com.lanviza.control;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Holds screenshots back while the SDK's own UI (feedback form, update dialog) is on screen.
 */
public class CaptureBlocker {

    private static volatile boolean blocking = false;

    public static boolean isBlocking() {
        return blocking;
    }

    /**
     * Blocks capture from now until the dialog, just shown, is dismissed.
     */
    public static void blockWhileShown(Dialog dialog) {
        blocking = true;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                blocking = false;
            }
        });
    }
}
