package com.rentevio.drawing.model;

import android.graphics.RectF;

import com.rentevio.drawing.brush.Brush;

import java.io.Serializable;

/**
 * One step of a drawing document: a stroke (Draw), a move or zoom of a layer (Transform), or a
 * Clear. It belongs to one layer; the base layer is hierarchy 0.
 */
public class DrawingGesture implements Serializable {

    public enum StepType {
        Clear, Draw, Transform
    }

    private final int layerHierarchy;
    private final Stroke stroke = new Stroke();
    private StepType type = StepType.Draw;
    private boolean completed;
    private Brush brush;
    private StepTransform transform;

    /**
     * Package-private, so steps are made through Document and join its list.
     */
    DrawingGesture(int layerHierarchy) {
        this.layerHierarchy = layerHierarchy;
    }

    /**
     * @return this gesture, seen as a document step
     */
    public DrawingGesture getStep() {
        return this;
    }

    public int getLayerHierarchy() {
        return layerHierarchy;
    }

    public StepType getType() {
        return type;
    }

    public DrawingGesture setType(StepType type) {
        this.type = type;
        return this;
    }

    public boolean isCompleted() {
        return completed;
    }

    public DrawingGesture setCompleted(boolean completed) {
        this.completed = completed;
        return this;
    }

    public Brush getBrush() {
        return brush;
    }

    public DrawingGesture setBrush(Brush brush) {
        this.brush = brush;
        return this;
    }

    public Stroke getStroke() {
        return stroke;
    }

    /**
     * @return the id of the finger that drew the stroke: a stroke always follows the finger that
     * went down first, whose id is 0
     */
    public int getPointerId() {
        return 0;
    }

    /**
     * Keeps a copy of the transform, so later changes of either side stay apart.
     */
    public DrawingGesture setTransform(StepTransform transform) {
        this.transform = new StepTransform(transform);
        return this;
    }

    /**
     * @return the step's own transform; a stroke without one gets a new one around its points
     */
    public StepTransform getTransform() {
        if (transform != null) {
            return transform;
        }
        // Without a set transform every call builds a fresh one from the current points, so
        // changes to the result are lost; setBounds and setScale go through ownTransform(). With
        // no brush the width is 0.
        return new StepTransform(stroke.getBounds(brush != null ? brush.getSize() : 0));
    }

    public void setBounds(RectF bounds) {
        ownTransform().setBounds(bounds);
    }

    public float getScale() {
        float scale = getTransform().getScale();
        // Maps the unset -1 to 1.
        return scale == -1 ? 1 : scale;
    }

    public void setScale(float scale) {
        ownTransform().setScale(scale);
    }

    /**
     * @return whether the point lies in the step's bounds, zoomed about their centre
     */
    public boolean contains(float x, float y) {
        RectF r = getTransform().getBounds();
        float s = getScale();
        // With bounds 0..100 wide and scale 2, hw is 100, so x from -50 to 150 counts as inside.
        float hw = r.width() * s / 2, hh = r.height() * s / 2;
        return x >= r.centerX() - hw && x <= r.centerX() + hw && y >= r.centerY() - hh && y <= r.centerY() + hh;
    }

    /**
     * The first change fixes the computed transform, after which the bounds no longer follow added
     * points.
     */
    private StepTransform ownTransform() {
        if (transform == null) {
            transform = getTransform();
        }
        return transform;
    }
}
