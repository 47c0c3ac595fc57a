package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

// Redirects drawing to an offscreen bitmap so the last frame can be copied elsewhere.
public class MirroredSurfaceHolder implements SurfaceHolder {
    private SurfaceHolder delegate;
    private Canvas screenCanvas = null;
    private Canvas offscreenCanvas = null;
    private Bitmap offscreenBitmap = null;

    private static int frameCount = 0;

    public MirroredSurfaceHolder(SurfaceHolder holder) {
        delegate = holder;
    }

    @Override
    public void addCallback(Callback callback) {
        delegate.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        delegate.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return delegate.isCreating();
    }

    @Override
    public void setType(int type) {
        delegate.setType(type);
    }

    @Override
    public void setFixedSize(int width, int height) {
        delegate.setFixedSize(width, height);
    }

    @Override
    public void setSizeFromLayout() {
        delegate.setSizeFromLayout();
    }

    @Override
    public void setFormat(int format) {
        delegate.setFormat(format);
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        delegate.setKeepScreenOn(screenOn);
    }

    /**
     * Hands the caller an offscreen canvas the size of the real one, so the finished frame stays
     * in offscreenBitmap after posting. Returns null when the delegate cannot lock.
     */
    @Override
    public Canvas lockCanvas() {
        screenCanvas = delegate.lockCanvas();

        Canvas canvas = null;

        if (screenCanvas == null) {
            canvas = null;
        } else {
            try {
                // A new bitmap is allocated on every lock, costing width × height × 4 bytes per
                // frame, e.g. 1080×1920 → about 8.3 MB.
                offscreenBitmap = Bitmap.createBitmap(screenCanvas.getWidth(), screenCanvas.getHeight(), Bitmap.Config.ARGB_8888);
                offscreenCanvas = new Canvas(offscreenBitmap);
                canvas = offscreenCanvas;
            } catch (OutOfMemoryError e) {
                // Drawing then goes straight to the screen. offscreenBitmap keeps the previous
                // frame, so drawMirror shows stale content.
                canvas = screenCanvas;
            } catch (Exception e) {
                canvas = screenCanvas;
            }
        }

        return canvas;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {

        // The dirty rect only limits the delegate's lock. The offscreen bitmap still spans the
        // whole canvas.
        screenCanvas = delegate.lockCanvas(dirty);

        Canvas canvas = null;
        try {
            offscreenBitmap = Bitmap.createBitmap(screenCanvas.getWidth(), screenCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            offscreenCanvas = new Canvas(offscreenBitmap);
            canvas = offscreenCanvas;
        } catch (OutOfMemoryError e) {
            canvas = screenCanvas;
        } catch (Exception e) {
            canvas = screenCanvas;
        }

        return canvas;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // The identity check tells which canvas was drawn on. Offscreen content is copied onto the
        // locked screen canvas before posting, and any other canvas is posted unchanged.
        if (canvas == offscreenCanvas) {

            screenCanvas.drawBitmap(offscreenBitmap, new Matrix(), new Paint());
            delegate.unlockCanvasAndPost(screenCanvas);
        } else {
            delegate.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public Rect getSurfaceFrame() {
        return delegate.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        return delegate.getSurface();
    }

    /**
     * Draws the last offscreen frame at the origin, unscaled. Does nothing before the first
     * successful offscreen lock.
     */
    public void drawMirror(Canvas canvas) {
        if (offscreenBitmap != null) {
            canvas.drawBitmap(offscreenBitmap, new Matrix(), new Paint());
        }
    }

}
