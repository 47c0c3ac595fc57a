package com.nornelin.glassgallery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Counterpart of EliminateView for adding to an area; only declared as a field of
 * EditImageActivity, never created.
 */
public class AddMaskView extends View {

    public AddMaskView(Context context) {
        super(context);
    }

    public AddMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
