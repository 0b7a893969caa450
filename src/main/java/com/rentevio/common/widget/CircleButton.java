package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * A round button: its image is clipped to the largest circle that fits, inside a ring of the
 * border colour. While pressed the ring doubles, so the swatch shrinks under the finger.
 */
public class CircleButton extends ImageView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private int borderWidth;

    public CircleButton(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        setScaleType(ScaleType.CENTER_CROP);
        setClickable(true);
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float ring = isPressed() ? borderWidth * 2 : borderWidth;
        clip.reset();
        clip.addCircle(cx, cy, Math.max(0, radius - ring), Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (ring > 0) {
            borderPaint.setStrokeWidth(ring);
            canvas.drawCircle(cx, cy, radius - ring / 2, borderPaint);
        }
    }
}
