package com.rentevio.drawing;

import android.graphics.Matrix;

import com.rentevio.drawing.model.DrawingGesture;

/**
 * Events of a {@link DrawingView}.
 */
public interface DrawingListener {
    /** a touch went down */
    void updateArrowVisibility();

    /** the content is pulled this many pixels past its left edge (0 when not) */
    void updatePrevArrowPosition(int offset);

    /** the content is pulled this many pixels past its right edge (0 when not) */
    void updateNextArrowPosition(int offset);

    /** a stroke has started */
    void onDrawingDown(DrawingGesture gesture);

    /** a stroke got a point */
    void onDrawingMove(DrawingGesture gesture);

    /** a stroke has ended and was kept */
    void onDrawingUp(DrawingGesture gesture);

    /** a stroke has ended and was dropped (a tap, or the start of a pan/zoom) */
    void onDrawingCancel(DrawingGesture gesture);

    /** the view was moved or zoomed */
    void onTransformChanged(Matrix m);

    /** the touch was released */
    void onArrowClick();
}
