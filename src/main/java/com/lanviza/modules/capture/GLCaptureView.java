package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.util.GLSnapshot;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * On each draw, paints a snapshot of another GLSurfaceView's current GL contents onto this view's
 * canvas.
 */
public class GLCaptureView extends GLSurfaceView {
    public interface CaptureCallback {
        void onBitmap(Bitmap bitmap);
        void onError(String msg);
    }

    /**
     * Must be set before the first draw, because onDraw dereferences it without a check.
     */
    private GLSurfaceView target;

    private final Object lock = new Object();

    public GLCaptureView(Context context) {
        super(context);
    }

    public GLCaptureView(Context context, GLSurfaceView target) {
        super(context);
        this.target = target;
    }

    public void setTarget(GLSurfaceView target) {
        this.target = target;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Zero-sized targets are skipped, since there are no pixels to read and nothing to wait
        // for.
        if (target.getWidth() > 0 && target.getHeight() > 0) {
            // The callback runs on the target's GL thread and draws onto this canvas while onDraw
            // is blocked below. Both paths notify so the wait can end.
            captureGLSurface(target, new CaptureCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    canvas.drawBitmap(bitmap, new Matrix(), new Paint());
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onError(String msg) {
                    Log.d(Constants.TAG, msg);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            // Block until the GL thread has delivered the snapshot.
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Pixels must be read on the GL thread where the target's context is current, hence queueEvent
     * instead of a direct read.
     */
    private void captureGLSurface(final GLSurfaceView surface, final CaptureCallback callback) {
        try {
            surface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                    Bitmap snapshotBitmap = GLSnapshot.createBitmapFromGLSurface(
                        0, 0, surface.getWidth(),surface.getHeight(), gl
                    );
                    if (snapshotBitmap == null) {
                        callback.onError("createBitmapFromGLSurface returned null");
                    } else {
                        callback.onBitmap(snapshotBitmap);
                    }
                }
            });
        } catch (Exception e) {
            // Only failures while queueing land here. Failures inside the runnable are reported
            // from the GL thread.
            callback.onError("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());
        } catch (OutOfMemoryError outofmem) {
            callback.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + outofmem.getMessage());
        }
    }
}
