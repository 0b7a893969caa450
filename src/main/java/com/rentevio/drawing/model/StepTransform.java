package com.rentevio.drawing.model;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * Where a layer's content is placed: its bounds in content coordinates and its scale about the
 * bounds' centre. A scale of -1 means none was set and counts as 1.
 */
public class StepTransform implements Serializable {
    /**
     * Plain floats, so getBounds() can hand out a new rectangle each time.
     */
    private float left, top, right, bottom;
    /**
     * -1 until setScale is called.
     */
    private float scale = -1;

    public StepTransform(RectF bounds) {
        setBounds(bounds);
    }

    /**
     * Used by DrawingGesture.setTransform to keep its own copy.
     */
    StepTransform(StepTransform other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
        scale = other.scale;
    }

    /**
     * @return a new rectangle; changing it leaves the transform as it is
     */
    public RectF getBounds() {
        return new RectF(left, top, right, bottom);
    }

    /**
     * Copies the four values; later changes to the passed rectangle do not reach the transform.
     */
    public void setBounds(RectF bounds) {
        left = bounds.left;
        top = bounds.top;
        right = bounds.right;
        bottom = bounds.bottom;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
