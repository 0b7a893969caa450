/*
 * Draws one layer's strokes at the place set by its newest Transform step and, while the layer is
 * handled, frames the current step. onDraw adds the live step to the stored ones. It takes the
 * first Draw step as the origin and the last Transform step as the placement, then draws all steps
 * under that canvas change.
 */
package com.rentevio.drawing.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.rentevio.drawing.model.DrawingGesture;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer above the base holding one stroke that can be moved and zoomed: its Transform steps
 * place the stroke's bounds, the newest one counting. While it is the handled layer a frame
 * shows its bounds.
 */
public class DrawLayer extends BaseLayer {
    private final int layerHierarchy;
    private final Paint framePaint = new Paint();

    public DrawLayer(Context context, int layerHierarchy) {
        super(context);
        this.layerHierarchy = layerHierarchy;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.GRAY);
        framePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getLayerHierarchy() {
        return layerHierarchy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<DrawingGesture> all = new ArrayList<DrawingGesture>(steps);
        DrawingGesture live = liveStep();
        if (live != null) {
            all.add(live);
        }
        DrawingGesture origin = null, placement = null;
        for (DrawingGesture step : all) {
            if (step.getType() == DrawingGesture.StepType.Draw && origin == null) {
                origin = step;
            } else if (step.getType() == DrawingGesture.StepType.Transform) {
                placement = step;
            }
        }
        // Without a Draw step there is nothing to place, so neither strokes nor frame are drawn.
        if (origin == null) {
            return;
        }
        canvas.save();
        if (placement != null) {
            RectF from = origin.getTransform().getBounds(), to = placement.getTransform().getBounds();
            float scale = placement.getScale();
            // Each point is first moved by the offset between the origin's and the placement's
            // top-left corners, then zoomed about the placement's centre. For example, from.left
            // 10 and to.left 50 shift it by 40 before a scale of 2 applies.
            canvas.scale(scale, scale, to.centerX(), to.centerY());
            canvas.translate(to.left - from.left, to.top - from.top);
        }
        for (DrawingGesture step : all) {
            drawStep(canvas, step, paint);
        }
        canvas.restore();
        if (isHandling() && canHandle() && current != null) {
            RectF r = current.getTransform().getBounds();
            float s = current.getScale();
            // The frame is drawn after restore, in unchanged coordinates, and spans the bounds
            // zoomed about their centre as contains() tests them: a width of 100 at scale 1.5
            // gives a half-width of 75.
            float hw = r.width() * s / 2, hh = r.height() * s / 2;
            canvas.drawRect(r.centerX() - hw, r.centerY() - hh, r.centerX() + hw, r.centerY() + hh, framePaint);
        }
    }
}
