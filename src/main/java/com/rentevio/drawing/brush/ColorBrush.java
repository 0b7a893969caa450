/*
 * Solid-colour brush. setEraser returns the brush itself so calls can chain, and copy builds a new
 * brush with the same size, colour and eraser flag.
 */
package com.rentevio.drawing.brush;

/**
 * A brush of one solid colour.
 */
public class ColorBrush extends Brush {

    public ColorBrush(float size, int color) {
        super(size, color);
    }

    public ColorBrush setEraser(boolean eraser) {
        setEraserFlag(eraser);
        return this;
    }

    @Override
    public Brush copy() {
        return new ColorBrush(getSize(), getColor()).setEraser(isEraser());
    }
}
