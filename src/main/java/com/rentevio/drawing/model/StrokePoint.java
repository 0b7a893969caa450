/*
 * Holds an immutable stroke point, x and y in content coordinates, which Stroke collects into
 * bounds and paths; toString gives "(x, y)".
 */
package com.rentevio.drawing.model;

import java.io.Serializable;

public class StrokePoint implements Serializable {
    private final float x;
    private final float y;

    public StrokePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
