package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.PopupWindowCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * A popup whose content sits in a bubble with an arrow pointing at its anchor. The arrow adds
 * {@link #getArrowHeight()} to the window's height. With the arrow at the TOP the popup drops
 * down below the anchor; at the BOTTOM the drop-down offsets count from the anchor's top, so
 * a y offset of -(height + arrow height) puts the popup right above the anchor, its arrow
 * touching it.
 */
public class ArrowPopup extends PopupWindow {

    public enum ArrowPosition {
        TOP, BOTTOM
    }

    private final LinearLayout frame;
    private final FrameLayout bubble;
    private final TailView arrow;
    private final int arrowHeight;

    public ArrowPopup(View content, int width, int height) {
        super(width, height);
        Context context = content.getContext();
        arrowHeight = Math.round(10 * context.getResources().getDisplayMetrics().density);
        bubble = new FrameLayout(context);
        bubble.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        bubble.setLayoutParams(height >= 0 ? new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
                : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        arrow = new TailView(context);
        arrow.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, arrowHeight));
        frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        setContentView(frame);
        if (height >= 0) {
            setHeight(height + arrowHeight);
        }
        setArrowPosition(ArrowPosition.TOP);
    }

    /**
     * Makes the window itself invisible around the bubble and lets a touch outside close it.
     */
    public void prepare() {
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public void setWindowType(int type) {
        PopupWindowCompat.setWindowLayoutType(this, type);
    }

    public void setBackgroundResource(int resId) {
        bubble.setBackgroundResource(resId);
        arrow.setFill(ContextCompat.getDrawable(frame.getContext(), resId));
    }

    public void setArrowPosition(ArrowPosition position) {
        frame.removeAllViews();
        boolean bottom = position == ArrowPosition.BOTTOM;
        arrow.setDirection(bottom ? TailView.DOWN : TailView.UP);
        frame.addView(bottom ? bubble : arrow);
        frame.addView(bottom ? arrow : bubble);
        PopupWindowCompat.setOverlapAnchor(this, bottom);
    }

    public int getArrowHeight() {
        return arrowHeight;
    }
}
