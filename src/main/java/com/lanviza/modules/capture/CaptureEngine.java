package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.Constants;
import com.lanviza.util.ViewFinder;
import com.lanviza.util.ViewNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws window root views into one bitmap as they are shown on screen and hands it to the
 * {@link CaptureCallback}.
 */
public class CaptureEngine {

    private static final Paint BLACK = new Paint();
    /** Paints only where the window left a hole, i.e. under a SurfaceView. */
    private static final Paint BEHIND = new Paint();

    static {
        BLACK.setColor(Color.BLACK);
        BEHIND.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    }

    private final CaptureCallback callback;
    private boolean surfaceCapture = false;
    private boolean viewHierarchyCapture = false;
    private boolean adDetection = false;
    private boolean textCapture = false;
    private boolean webViewCapture = false;

    public CaptureEngine(CaptureCallback callback) {
        this.callback = callback;
    }

    public void setSurfaceCapture(boolean on) {
        surfaceCapture = on;
    }

    public void setViewHierarchyCapture(boolean on) {
        viewHierarchyCapture = on;
    }

    public void setAdDetection(boolean on) {
        adDetection = on;
    }

    public void setTextCapture(boolean on) {
        textCapture = on;
    }

    public void setWebViewCapture(boolean on) {
        webViewCapture = on;
    }

    /**
     * Runs on the main thread. Draws the roots (bottom window first) into a maxWidth x maxHeight
     * bitmap, each at its place on screen, and paints the views the hider hides (with their
     * subtrees) black. The callback always hears back, with a null bitmap when drawing failed.
     */
    public void capture(int maxWidth, int maxHeight, ViewHider hider, List visibleViews) {
        Bitmap bitmap;
        Set texts = textCapture ? new LinkedHashSet() : null;
        List ads = adDetection ? new ArrayList() : null;
        try {
            bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (Object o : visibleViews) {
                View root = (View) o;
                List overlays = webViewCapture ? addWebViewOverlays(root) : Collections.emptyList();
                int[] location = new int[2];
                root.getLocationOnScreen(location);
                canvas.save();
                canvas.translate(location[0], location[1]);
                root.draw(canvas);
                canvas.restore();
                for (Object overlay : overlays) {
                    ((Removable) overlay).remove();
                }
                scan(root, canvas, hider == null || hider.isNoneHidden() ? null : hider, texts, ads);
            }
        } catch (Exception e) {
            Log.d(Constants.TAG, "Screen capture failed", e);
            bitmap = null;
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        callback.onBitmapCaptured(bitmap, viewHierarchyCapture ? new ViewNode(visibleViews) : null, texts, ads);
    }

    /**
     * One view on its own: a GL view is read on its GL thread into a {@link RawFrame}, anything
     * else is drawn on the main thread. May be called from any thread.
     */
    public void captureView(final View view) {
        List glViews = ViewFinder.findViewsByClass(view, GLSurfaceView.class);
        if (!glViews.isEmpty()) {
            final GLSurfaceView surface = (GLSurfaceView) glViews.get(0);
            final long start = System.currentTimeMillis();
            surface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    int w = surface.getWidth();
                    int h = surface.getHeight();
                    ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
                    GL10 gl = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();
                    gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
                    callback.onFrameCaptured(new RawFrame(w, h, buffer.array()), System.currentTimeMillis() - start);
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    capture(view.getWidth(), view.getHeight(), null, Collections.singletonList(view));
                }
            });
        }
    }

    /**
     * Walks the drawn tree: masks hidden views, fills SurfaceViews from their mirrors, collects
     * texts and ad views. Nothing of a hidden subtree is collected.
     */
    private void scan(View view, Canvas canvas, ViewHider hider, Set texts, List ads) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect bounds = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        if (hider != null && hider.isHidden(view)) {
            canvas.drawRect(bounds, BLACK);
            return;
        }
        if (surfaceCapture && view instanceof SurfaceView) {
            canvas.saveLayer(new RectF(bounds), BEHIND);
            canvas.translate(bounds.left, bounds.top);
            if (view instanceof GLSurfaceView) {
                new GLCaptureView(view.getContext(), (GLSurfaceView) view).draw(canvas);
            } else {
                SurfaceHolder holder = callback.getSurfaceHolder(((SurfaceView) view).getHolder());
                if (holder instanceof MirroredSurfaceHolder) {
                    ((MirroredSurfaceHolder) holder).drawMirror(canvas);
                }
            }
            canvas.restore();
        }
        if (texts != null && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (ads != null && view.getClass().getSimpleName().endsWith("AdView")) {
            ads.add(new AdFrame(view, view.getClass().getPackage().getName(), bounds));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scan(group.getChildAt(i), canvas, hider, texts, ads);
            }
        }
    }

    /**
     * Lays a {@link WebViewOverlay} over each WebView, so its content is drawn into the software
     * canvas too; the returned removers take them away again.
     */
    private List addWebViewOverlays(View root) {
        List removers = new ArrayList();
        for (Object o : ViewFinder.findViewsByClass(root, WebView.class)) {
            WebView webView = (WebView) o;
            if (webView.getParent() instanceof ViewGroup) {
                WebViewOverlay overlay = new WebViewOverlay(webView.getContext());
                overlay.attachWebView(webView);
                ((ViewGroup) webView.getParent()).addView(overlay, new ViewGroup.LayoutParams(webView.getWidth(), webView.getHeight()));
                overlay.layout(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
                removers.add(new ViewRemover(overlay));
            }
        }
        return removers;
    }
}
