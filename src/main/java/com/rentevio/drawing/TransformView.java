package com.rentevio.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container whose children are drawn through one matrix that touches can pan and pinch-zoom,
 * and which turns touches into stroke events for its subclass.
 * <p>
 * A gesture starts with {@link #onTouchDown} and ends with {@link #onTouchUp}. When drawing is
 * enabled (or the subclass switched this gesture to {@link OperationMode#DRAW} in onTouchDown),
 * the first finger makes a stroke: {@link #onStrokeBegin}, {@link #onStrokeContinue} per point
 * and {@link #onStrokeEnd} at its end, which tells what it was. A broad touch with eraserAuto
 * on makes an eraser stroke instead: {@link #onEraseBegin}, {@link #onEraseContinue},
 * {@link #onEraseEnd}. When transforms are enabled, a second finger in AUTO mode ends the stroke
 * and the gesture pans and zooms the view; with drawing disabled one finger pans. Stroke
 * coordinates are those of the content, before the matrix.
 * <p>
 * With boundaryDetection the content stays within the view, zoomed 1 to 4 times; a pan past an
 * edge is reported as an offset: past the left edge by {@link #onOverscrollLeft}, past the
 * right edge by {@link #onOverscrollRight}, both back to 0 once the touch ends.
 */
public class TransformView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * NONE: touch does nothing; STROKE: drawing; ERASE: eraser stroke; TRANSFORM: pan and zoom.
     */
    private static final int NONE = 0, STROKE = 1, ERASE = 2, TRANSFORM = 3;
    /**
     * Upper zoom limit; the lower one is 1 with boundaryDetection, else 1/4.
     */
    private static final float MAX_SCALE = 4f;

    protected boolean boundaryDetection = true;
    protected boolean eraserAuto;

    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final float[] point = new float[2];
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private final float autoEraserSize;

    private boolean transformEnabled;
    private boolean drawingEnabled = true;
    private OperationMode operationMode = OperationMode.AUTO;
    private boolean busy;
    private int state = NONE;
    private int pointerId;
    /**
     * downX/downY and focusX/focusY are view pixels; lastX/lastY are content coordinates.
     */
    private float downX, downY, lastX, lastY, focusX, focusY;
    private boolean moved;
    /**
     * Positive when pulled past the left edge, negative past the right, in view pixels.
     */
    private float overscroll;
    /**
     * Copy of the last down seen while intercepting, used to start a gesture whose events reach
     * onTouchEvent without a down.
     */
    private MotionEvent pendingDown;

    public TransformView(Context context) {
        this(context, null);
    }

    public TransformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 24 dp, e.g. 72 px at density 3.
        autoEraserSize = 24 * context.getResources().getDisplayMetrics().density;
    }

    public void setTransformEnabled(boolean enabled) {
        transformEnabled = enabled;
    }

    public boolean isTransformEnabled() {
        return transformEnabled;
    }

    /**
     * @param enabled false makes touches only pan and zoom, never draw
     */
    public void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
    }

    public void setOperationMode(OperationMode mode) {
        operationMode = mode;
    }

    /**
     * @return true from touch-down to touch-up
     */
    public boolean isBusy() {
        return busy;
    }

    protected void onTouchDown(float x, float y) {
    }

    protected void onTouchUp() {
    }

    /** start of a stroke */
    protected void onStrokeBegin(float x, float y) {
    }

    /** next point of a stroke */
    protected void onStrokeContinue(float x, float y) {
    }

    /** end of a stroke: mode tells whether it was a drawing, a tap or the start of a transform */
    protected void onStrokeEnd(float x, float y, StrokeMode mode) {
    }

    /** start of an eraser stroke of this touch size */
    protected void onEraseBegin(float x, float y, float width, float height) {
    }

    /** next point of an eraser stroke */
    protected void onEraseContinue(float x, float y) {
    }

    /** end of an eraser stroke */
    protected void onEraseEnd(float x, float y) {
    }

    protected void onMatrixChanged(Matrix matrix) {
    }

    /** the content is pulled this far (pixels) past its left edge */
    protected void onOverscrollLeft(int offset) {
    }

    /** the content is pulled this far (pixels) past its right edge */
    protected void onOverscrollRight(int offset) {
    }

    /**
     * A layer child was added: it shows at once, through the same matrix.
     */
    protected void notifyLayerCreated() {
        invalidate();
    }

    /**
     * Shows the content unmoved and unzoomed again.
     */
    protected void notifyReset() {
        matrix.reset();
        overscroll = 0;
        invalidate();
        onMatrixChanged(matrix);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.concat(matrix);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * Children see the down event, so a clickable child keeps its click; a move past the touch
     * slop takes the gesture over.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (pendingDown != null) {
                pendingDown.recycle();
            }
            // Copied, since the system reuses the event object after dispatch; recycled in finish
            // or on the next down.
            pendingDown = MotionEvent.obtain(ev);
            return false;
        }
        // Once this returns true, the rest of the gesture comes to onTouchEvent without its
        // ACTION_DOWN.
        return action == MotionEvent.ACTION_MOVE && pendingDown != null
                && (Math.abs(ev.getX() - pendingDown.getX()) > touchSlop
                || Math.abs(ev.getY() - pendingDown.getY()) > touchSlop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A gesture taken over from a child starts from the stored down; with no stored down it is
        // not handled.
        if (action != MotionEvent.ACTION_DOWN && !busy) {
            if (pendingDown == null) {
                return false;
            }
            begin(pendingDown);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            begin(ev);
        }
        // The detector gets every event so its span stays current; onScale acts only in TRANSFORM.
        scaleDetector.onTouchEvent(ev);
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // In DRAW mode a second finger leaves the stroke going.
                if ((state == STROKE || state == ERASE) && transformEnabled
                        && operationMode == OperationMode.AUTO) {
                    endStroke(StrokeMode.Transform);
                    state = TRANSFORM;
                }
                // Focus follows every finger change, so the next pan measures from the new mean
                // and does not jump.
                updateFocus(ev, -1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == STROKE || state == ERASE) {
                    // Only the finger that started the stroke draws; a move without it is skipped.
                    int index = ev.findPointerIndex(pointerId);
                    if (index >= 0) {
                        // Samples batched into this event are fed first, oldest first, so fast
                        // strokes keep all their points.
                        for (int h = 0; h < ev.getHistorySize(); h++) {
                            moveStroke(ev.getHistoricalX(index, h), ev.getHistoricalY(index, h));
                        }
                        moveStroke(ev.getX(index), ev.getY(index));
                    }
                } else if (state == TRANSFORM) {
                    float fx = focusX, fy = focusY;
                    updateFocus(ev, -1);
                    if (transformEnabled) {
                        panBy(focusX - fx, focusY - fy);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting another finger leaves the stroke going.
                if ((state == STROKE || state == ERASE) && ev.getPointerId(ev.getActionIndex()) == pointerId) {
                    endStroke(moved ? StrokeMode.Draw : StrokeMode.Tap);
                    state = NONE;
                }
                // The lifted finger is still in this event, so it is left out of the mean.
                updateFocus(ev, ev.getActionIndex());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == STROKE || state == ERASE) {
                    int index = ev.findPointerIndex(pointerId);
                    if (index >= 0) {
                        // The end point is where the finger left, taken from this event.
                        toContent(ev.getX(index), ev.getY(index));
                        lastX = point[0];
                        lastY = point[1];
                    }
                    // A cancel always ends as a Tap, never as a kept drawing.
                    endStroke(moved && action == MotionEvent.ACTION_UP ? StrokeMode.Draw : StrokeMode.Tap);
                }
                finish();
                break;
        }
        return true;
    }

    private void begin(MotionEvent ev) {
        busy = true;
        moved = false;
        state = NONE;
        // The stroke follows the first pointer of the starting event.
        pointerId = ev.getPointerId(0);
        downX = ev.getX();
        downY = ev.getY();
        updateFocus(ev, -1);
        toContent(downX, downY);
        lastX = point[0];
        lastY = point[1];
        // Runs before the mode check below, so a mode it sets applies to this gesture.
        onTouchDown(lastX, lastY);
        if (drawingEnabled || operationMode == OperationMode.DRAW) {
            float w = ev.getTouchMajor(), h = ev.getTouchMinor();
            // The larger touch axis decides.
            if (eraserAuto && Math.max(w, h) >= autoEraserSize) {
                state = ERASE;
                onEraseBegin(lastX, lastY, w, h);
            } else {
                state = STROKE;
                onStrokeBegin(lastX, lastY);
            }
        } else if (transformEnabled) {
            state = TRANSFORM;
        }
    }

    private void moveStroke(float x, float y) {
        // Measured in view pixels from the down point, so zoom does not change the slop; once
        // moved, the stroke stays moved.
        if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
            moved = true;
        }
        toContent(x, y);
        lastX = point[0];
        lastY = point[1];
        if (state == ERASE) {
            onEraseContinue(lastX, lastY);
        } else {
            onStrokeContinue(lastX, lastY);
        }
    }

    private void endStroke(StrokeMode mode) {
        if (state == ERASE) {
            onEraseEnd(lastX, lastY);
        } else {
            onStrokeEnd(lastX, lastY, mode);
        }
    }

    private void finish() {
        state = NONE;
        busy = false;
        if (pendingDown != null) {
            pendingDown.recycle();
            pendingDown = null;
        }
        // Read first: onTouchUp may reset the view, which zeroes the overscroll.
        boolean pulled = overscroll != 0;
        onTouchUp();
        // Listeners hear 0 only when there was an overscroll to undo.
        if (pulled) {
            overscroll = 0;
            onOverscrollLeft(0);
            onOverscrollRight(0);
        }
    }

    /** the focus is the mean of the fingers that stay down (all but skipIndex) */
    private void updateFocus(MotionEvent ev, int skipIndex) {
        float sx = 0, sy = 0;
        int n = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i != skipIndex) {
                sx += ev.getX(i);
                sy += ev.getY(i);
                n++;
            }
        }
        // With no finger left, the focus keeps its last value.
        if (n > 0) {
            focusX = sx / n;
            focusY = sy / n;
        }
    }

    private void toContent(float x, float y) {
        point[0] = x;
        point[1] = y;
        // Inverted on each call, since the matrix may have changed since the last one.
        matrix.invert(inverse);
        inverse.mapPoints(point);
    }

    private void panBy(float dx, float dy) {
        float before = overscroll;
        // Only horizontal pull is tracked; vertical movement is just clamped.
        if (boundaryDetection && overscroll != 0 && Math.signum(dx) == -Math.signum(overscroll)) {
            // Pulling back first takes up the overscroll.
            float back = Math.abs(dx) > Math.abs(overscroll) ? -overscroll : dx;
            overscroll += back;
            dx -= back;
        }
        matrix.postTranslate(dx, dy);
        if (boundaryDetection) {
            // The content is pushed back inside at once; the amount pushed accumulates as
            // overscroll instead of showing.
            overscroll += keepInside();
        }
        // Listeners hear only of changes.
        if (overscroll != before) {
            onOverscrollLeft(Math.round(Math.max(0, overscroll)));
            onOverscrollRight(Math.round(Math.max(0, -overscroll)));
        }
        invalidate();
        onMatrixChanged(matrix);
    }

    /**
     * Moves the content back inside the view.
     *
     * @return how far it had to move back to the left (negative: to the right)
     */
    private float keepInside() {
        // The content is taken to be view-sized: the view rectangle mapped through the matrix.
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(r);
        // At a scale of 1 or more only one side can show a gap: a left edge at 40 moves back by 40
        // and 40 is returned.
        float fx = r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float fy = r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        matrix.postTranslate(fx, fy);
        return -fx;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (transformEnabled && state == TRANSFORM) {
            float[] values = new float[9];
            matrix.getValues(values);
            // Valid because only uniform scales and translations are applied.
            float scale = values[Matrix.MSCALE_X];
            float min = boundaryDetection ? 1f : 1f / MAX_SCALE;
            // Clamps the result to [min, MAX_SCALE]: at scale 3.5 a factor of 1.5 becomes 4/3.5,
            // about 1.14.
            float factor = Math.max(min / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            if (boundaryDetection) {
                keepInside();
            }
            invalidate();
            onMatrixChanged(matrix);
        }
        // Returning true makes the detector measure the next factor from this span, not from the
        // start.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // True keeps the detector reporting this scale gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
