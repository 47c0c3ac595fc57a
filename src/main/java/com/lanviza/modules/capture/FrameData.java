package com.lanviza.modules.capture;

import android.graphics.Bitmap;

import com.lanviza.util.ViewNode;

/**
 * Pairs a captured bitmap with the view node it belongs to. Either may be null.
 */
public class FrameData {

    private Bitmap bitmap = null;
    private ViewNode viewNode = null;

    public FrameData(Bitmap bitmap, ViewNode viewNode) {
        this.bitmap = bitmap;
        this.viewNode = viewNode;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ViewNode getViewNode() {
        return viewNode;
    }
}
