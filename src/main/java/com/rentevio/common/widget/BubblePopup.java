package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * A popup shown beside its anchor: a bubble with a tail on the side that faces the anchor.
 * With a wrap-content width, {@link #getWidth()} measures the content, so callers can place the
 * popup before it shows.
 */
public class BubblePopup extends PopupWindow {

    public enum Side {
        LEFT, RIGHT
    }

    private final LinearLayout frame;
    private final FrameLayout bubble;
    private final TailView tail;

    public BubblePopup(View content, int width, int height) {
        super(width, height);
        Context context = content.getContext();
        int tailSize = Math.round(8 * context.getResources().getDisplayMetrics().density);
        bubble = new FrameLayout(context);
        bubble.addView(content, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bubble.setLayoutParams(width >= 0 ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        tail = new TailView(context);
        tail.setLayoutParams(new LinearLayout.LayoutParams(tailSize, MATCH_PARENT));
        frame = new LinearLayout(context);
        setContentView(frame);
        if (width >= 0) {
            setWidth(width + tailSize);
        }
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setSide(Side.LEFT);
    }

    public void setBackgroundResource(int resId) {
        bubble.setBackgroundResource(resId);
        tail.setFill(ContextCompat.getDrawable(frame.getContext(), resId));
    }

    /**
     * @param side the side of the bubble that the tail points out of
     */
    public void setSide(Side side) {
        frame.removeAllViews();
        boolean right = side == Side.RIGHT;
        tail.setDirection(right ? TailView.RIGHT : TailView.LEFT);
        frame.addView(right ? bubble : tail);
        frame.addView(right ? tail : bubble);
    }

    /**
     * Shows the popup at a position in the anchor's window, x and y being offsets from the side
     * that the gravity names.
     */
    public void show(View anchor, int gravity, int x, int y) {
        showAtLocation(anchor, gravity, x, y);
    }

    @Override
    public int getWidth() {
        int width = super.getWidth();
        if (width < 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            frame.measure(unspecified, unspecified);
            width = frame.getMeasuredWidth();
        }
        return width;
    }
}
