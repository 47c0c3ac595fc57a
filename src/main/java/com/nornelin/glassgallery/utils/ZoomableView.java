package com.nornelin.glassgallery.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Container of the image, the glass view and the mask views. It never intercepts, so the mask
 * view always sees ACTION_DOWN first and records the touch point. While touch is enabled it takes
 * the gestures no child consumed, and a tap (released without moving beyond the touch slop)
 * is passed on to the mask view as a touch inside the area.
 */
public class ZoomableView extends FrameLayout {

    private DrawView maskView;
    private boolean touchEnabled = false;
    private int touchSlop;
    private float downX;
    private float downY;
    private boolean isTap;

    public ZoomableView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setMaskView(DrawView maskView) {
        this.maskView = maskView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled: touches are left to the views underneath (corner and shape dragging).
        if (!touchEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                isTap = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes it a pinch, not a tap.
                isTap = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    isTap = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (isTap && maskView != null) {
                    maskView.processTouchInside(event.getX(), event.getY());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                isTap = false;
                break;
        }
        return true;
    }
}
