package com.lanviza.modules.capture;

import android.graphics.Rect;
import android.view.View;

/**
 * An ad view found on screen: the view, the ad network (its package) and its bounds on screen.
 */
public class AdFrame {

    private final View view;
    private final String network;
    private final Rect bounds;

    public AdFrame(View view, String network, Rect bounds) {
        this.view = view;
        this.network = network;
        this.bounds = bounds;
    }

    public View getView() {
        return view;
    }

    public String getNetwork() {
        return network;
    }

    public Rect getBounds() {
        return bounds;
    }
}
