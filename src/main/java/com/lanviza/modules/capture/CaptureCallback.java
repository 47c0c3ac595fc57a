package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.util.ViewNode;

import java.util.List;
import java.util.Set;

/**
 * Receives what {@link CaptureEngine} captured.
 */
public interface CaptureCallback {

    /**
     * A drawn screen. viewNode and textOnScreen are null unless their capture is on; adFrames
     * holds {@link AdFrame}s, or is null without ad detection.
     */
    void onBitmapCaptured(Bitmap bitmap, ViewNode viewNode, Set textOnScreen, List adFrames);

    /**
     * Lets the app hand over the {@link MirroredSurfaceHolder} it draws a SurfaceView through;
     * null when there is none.
     */
    SurfaceHolder getSurfaceHolder(SurfaceHolder holder);

    /**
     * Raw GL pixels read from a GL surface, and how long that took.
     */
    void onFrameCaptured(RawFrame frame, long duration);
}
