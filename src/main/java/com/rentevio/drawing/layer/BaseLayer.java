/*
 * Keeps finished steps in a bitmap cache that is fully repainted only when marked dirty, which
 * happens on a new step list, a clear or a resize. Between repaints, each newly completed step is
 * drawn onto the cache once. The step in progress is drawn over the cache on every frame.
 * setCurrentStep feeds both paths, and liveStep treats a step as in progress when it is not yet in
 * the list.
 */
package com.rentevio.drawing.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;

import com.rentevio.drawing.model.DrawingGesture;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom layer (hierarchy 0): completed steps are painted once into a bitmap, on which an
 * eraser clears and a Clear step wipes everything before it; the step being drawn is painted
 * over it on each frame.
 */
public class BaseLayer extends View implements Layer {
    protected final Paint paint = new Paint();
    protected List<DrawingGesture> steps = new ArrayList<DrawingGesture>();
    protected DrawingGesture current;
    private boolean canHandle;
    private boolean handling;
    private Bitmap cache;
    private boolean dirty = true;

    public BaseLayer(Context context) {
        super(context);
    }

    @Override
    public int getLayerHierarchy() {
        return 0;
    }

    @Override
    public void clear() {
        steps = new ArrayList<DrawingGesture>();
        current = null;
        dirty = true;
        invalidate();
    }

    @Override
    public void setSteps(List<DrawingGesture> steps) {
        // Copies the list so later changes by the caller do not reach this layer.
        this.steps = new ArrayList<DrawingGesture>(steps);
        // The last step given becomes current, and because it is also in the list, liveStep does
        // not draw it a second time. An empty list leaves no current step.
        current = steps.isEmpty() ? null : steps.get(steps.size() - 1);
        dirty = true;
        invalidate();
    }

    @Override
    public void setCurrentStep(DrawingGesture step) {
        // contains stops a completed step from being added twice when it is passed in again. It
        // compares with equals and scans the whole list.
        if (step.isCompleted() && !steps.contains(step)) {
            steps.add(step);
            // Draws onto the cache only when the cache is up to date. A null or dirty cache is
            // rebuilt in onDraw from the full list, which already holds this step.
            if (cache != null && !dirty) {
                drawStep(new Canvas(cache), step, paint);
            }
        }
        current = step;
        invalidate();
    }

    @Override
    public DrawingGesture getCurrentDrawingStep() {
        return current;
    }

    @Override
    public void setCanHandle(boolean canHandle) {
        this.canHandle = canHandle;
    }

    @Override
    public boolean canHandle() {
        return canHandle;
    }

    @Override
    public void setHandling(boolean handling) {
        this.handling = handling;
        invalidate();
    }

    @Override
    public boolean isHandling() {
        return handling;
    }

    /**
     * @return the current step when it is still being made
     */
    protected DrawingGesture liveStep() {
        return current != null && !steps.contains(current) ? current : null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the cache makes onDraw create a bitmap of the new size and repaint every step.
        cache = null;
        dirty = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (cache == null) {
            cache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            dirty = true;
        }
        if (dirty) {
            // Clears the cache to transparent and then repaints the steps in order, so a Clear
            // step wipes only the steps before it.
            cache.eraseColor(0);
            Canvas c = new Canvas(cache);
            for (DrawingGesture step : steps) {
                drawStep(c, step, paint);
            }
            dirty = false;
        }
        DrawingGesture live = liveStep();
        // A live eraser must clear the cached pixels, so both go to one offscreen layer.
        int saved = canvas.saveLayer(0, 0, w, h, null);
        canvas.drawBitmap(cache, 0, 0, null);
        if (live != null) {
            drawStep(canvas, live, paint);
        }
        canvas.restoreToCount(saved);
    }

    static void drawStep(Canvas canvas, DrawingGesture step, Paint paint) {
        if (step.getType() == DrawingGesture.StepType.Clear) {
            // CLEAR mode sets every pixel inside the clip to transparent.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        } else if (step.getType() == DrawingGesture.StepType.Draw && step.getBrush() != null) {
            step.getBrush().setupPaint(paint);
            canvas.drawPath(step.getStroke().toPath(), paint);
        }
    }
}
