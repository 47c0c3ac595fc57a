package com.lanviza.util;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewFinder {

    /**
     * The root views of all windows of this process, from the window manager's own list. Null when
     * that list cannot be read.
     */
    public static View[] getRootViews() {
        try {
            Class global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field lock = global.getDeclaredField("mLock");
            Field views = global.getDeclaredField("mViews");
            lock.setAccessible(true);
            views.setAccessible(true);
            synchronized (lock.get(instance)) {
                return ((List<View>) views.get(instance)).toArray(new View[0]);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The view and its descendants that are instances of the given class, in tree order.
     */
    public static List findViewsByClass(View root, Class c) {
        List found = new ArrayList();
        collect(root, c, found);
        return found;
    }

    private static void collect(View view, Class c, List found) {
        if (c.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), c, found);
            }
        }
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
