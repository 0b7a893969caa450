package com.rentevio.common.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives a view a "height" property (its layout height) that property animators can drive.
 */
public class ViewSizeWrapper {
    private final View view;

    public ViewSizeWrapper(View view) {
        this.view = view;
    }

    /**
     * Before the view has layout params, the value is dropped, not stored.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            lp.height = height;
            view.requestLayout();
        }
    }
}
