package com.lanviza.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;

import com.lanviza.config.SessionConfig;
import com.lanviza.event.Event;
import com.lanviza.modules.capture.ViewHider;
import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Queues a {@link Collector#TAP} event for each tap in a window: the tapped (deepest) view's id and
 * class, and the position on screen. Taps on views the {@link ViewHider} hides are not recorded.
 */
public class ViewTracker {

    public interface Observer {
        void pause();

        void resume();
    }

    public static final Observer EMPTY = new Observer() {
        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }
    };

    private static final Map<View, Tracker> trackers = new WeakHashMap<View, Tracker>();

    /**
     * Installs the tracker for a root view the first time it is seen; later calls only point it at
     * the given queue and hider. A root without a window (not a decor view) is not tracked.
     */
    public static synchronized Observer observe(View root, EventQueue queue, SessionConfig config, ViewHider hider) {
        Tracker tracker = trackers.get(root);
        if (tracker == null) {
            tracker = new Tracker(root);
            trackers.put(root, tracker);
            try {
                Field field = root.getClass().getDeclaredField("mWindow");
                field.setAccessible(true);
                Window window = (Window) field.get(root);
                tracker.original = window.getCallback();
                window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                        new Class[]{Window.Callback.class}, tracker));
            } catch (Exception ignored) {
            }
        }
        tracker.queue = queue;
        tracker.hider = hider;
        return tracker;
    }

    /**
     * Stands in for the window's callback: sees each touch, then hands every call on.
     */
    static class Tracker implements Observer, InvocationHandler {
        // Weak, as the tracker is the value of a weak map keyed by this root.
        private final WeakReference<View> root;
        private final int slop;
        volatile Window.Callback original;
        volatile EventQueue queue;
        volatile ViewHider hider;
        private volatile boolean paused = false;
        private float downX;
        private float downY;

        Tracker(View root) {
            this.root = new WeakReference<View>(root);
            this.slop = ViewConfiguration.get(root.getContext()).getScaledTouchSlop();
        }

        @Override
        public void pause() {
            paused = true;
        }

        @Override
        public void resume() {
            paused = false;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("dispatchTouchEvent".equals(method.getName()) && !paused) {
                onTouch((MotionEvent) args[0]);
            }
            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        void onTouch(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = e.getRawX();
                downY = e.getRawY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(e.getRawX() - downX) <= slop && Math.abs(e.getRawY() - downY) <= slop) {
                View target = findTarget(root.get(), (int) e.getRawX(), (int) e.getRawY());
                if (target != null && !hider.isInHiddenSubtree(target)) {
                    Map props = new HashMap(4);
                    props.put("viewId", target.getId());
                    props.put("class", target.getClass().getName());
                    props.put("x", (int) e.getRawX());
                    props.put("y", (int) e.getRawY());
                    queue.addEvent(new Event(Collector.TAP, props));
                }
            }
        }

        /**
         * The deepest visible view under the point, topmost child first.
         */
        private static View findTarget(View view, int x, int y) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            if (view.getVisibility() != View.VISIBLE || x < location[0] || y < location[1]
                    || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
                return null;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View hit = findTarget(group.getChildAt(i), x, y);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
            return view;
        }
    }
}
