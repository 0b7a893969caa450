package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A container the user can drag. It moves nothing itself: it reports where the dragged thing
 * should go, and its listener moves it. The dragged thing is the layout's window when that is a
 * system (overlay) window, the position being the window's x/y; otherwise it is the layout
 * itself, the position being its x/y in its parent. A drag starts only past the touch slop, so
 * children still get their clicks.
 */
public class FloatFrameLayout extends FrameLayout {
    private final int touchSlop;
    private OnUpdateViewPositionListener positionListener;
    private OnTouchOverListener touchOverListener;
    private float downRawX, downRawY;
    private int startX, startY, lastX, lastY;
    private boolean dragging;

    public FloatFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnUpdateViewPositionListener(OnUpdateViewPositionListener listener) {
        positionListener = listener;
    }

    public void setOnTouchOverListener(OnTouchOverListener listener) {
        touchOverListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    /**
     * @return true once the gesture is a drag
     */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                dragging = false;
                ViewGroup.LayoutParams lp = getRootView().getLayoutParams();
                if (lp instanceof WindowManager.LayoutParams
                        && ((WindowManager.LayoutParams) lp).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                    startX = ((WindowManager.LayoutParams) lp).x;
                    startY = ((WindowManager.LayoutParams) lp).y;
                } else {
                    startX = Math.round(getX());
                    startY = Math.round(getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downRawX, dy = ev.getRawY() - downRawY;
                if (!dragging && dx * dx + dy * dy > touchSlop * touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    lastX = startX + Math.round(dx);
                    lastY = startY + Math.round(dy);
                    if (positionListener != null) {
                        positionListener.onUpdateViewPosition(this, lastX, lastY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (touchOverListener != null) {
                        touchOverListener.onTouchOver(lastX, lastY);
                    }
                    return true;
                }
                break;
        }
        return dragging;
    }

    public interface OnUpdateViewPositionListener {
        /**
         * @param v the dragged layout
         * @param x wanted x of the window, or of the layout in its parent
         * @param y wanted y
         */
        void onUpdateViewPosition(View v, int x, int y);
    }

    public interface OnTouchOverListener {
        /**
         * The drag has ended at this position.
         */
        void onTouchOver(int x, int y);
    }
}
