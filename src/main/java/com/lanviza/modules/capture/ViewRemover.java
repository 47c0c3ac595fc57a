package com.lanviza.modules.capture;

import android.view.View;
import android.view.ViewGroup;

public class ViewRemover implements Removable {
    private View view;

    public ViewRemover(View view) {
        this.view = view;
    }

    /**
     * Detaches the view from its parent, which must be a non-null ViewGroup.
     */
    @Override
    public void remove() {
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
