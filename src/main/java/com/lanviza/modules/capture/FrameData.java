package com.lanviza.modules.capture;

import android.graphics.Bitmap;

import com.lanviza.util.ViewNode;

/**
 * Pairs a captured bitmap with the view node it belongs to. Either may be null.
 */
public class FrameData {

    private Bitmap bitmap = null;
    private ViewNode target = null;

    public FrameData(Bitmap bitmap, ViewNode target) {
        this.bitmap = bitmap;
        this.target = target;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ViewNode getTarget() {
        return target;
    }
}
