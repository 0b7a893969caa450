package com.rentevio.drawing.brush;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.Serializable;

/**
 * What a stroke is drawn with: a width, a colour, or erasing.
 */
public abstract class Brush implements Serializable {
    private float size;
    private int color;
    private boolean eraser;

    protected Brush(float size, int color) {
        this.size = size;
        this.color = color;
    }

    public abstract Brush copy();

    /**
     * @return the stroke width in pixels
     */
    public float getSize() {
        return size;
    }

    public void setWidth(float width) {
        size = width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isEraser() {
        return eraser;
    }

    /**
     * Package-private, so subclasses here set it, as ColorBrush.setEraser does.
     */
    void setEraserFlag(boolean eraser) {
        this.eraser = eraser;
    }

    /**
     * Sets a stroke paint up for this brush: an eraser clears what is under it.
     */
    public void setupPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(size);
        // CLEAR zeroes the covered pixels whatever the colour; it shows only when drawn into a
        // bitmap or offscreen layer.
        paint.setColor(eraser ? 0xFF000000 : color);
        // Null is set explicitly because one Paint is reused for every brush, and an eraser's mode
        // would otherwise stay.
        paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }
}
