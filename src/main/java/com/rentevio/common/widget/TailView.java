/*
 * Draws a popup's pointer by building a triangular path from the direction and the view's size. It
 * clips the canvas to that path and paints the fill drawable across the whole view, so only the
 * triangle shows.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The pointer of a popup: a triangle filled with the popup's background, its tip on the side
 * it points to and its base as long as twice its depth.
 */
final class TailView extends View {
    static final int LEFT = 0, UP = 1, RIGHT = 2, DOWN = 3;
    private final Path path = new Path();
    private Drawable fill;
    private int direction;

    TailView(Context context) {
        super(context);
    }

    void setDirection(int direction) {
        this.direction = direction;
        invalidate();
    }

    void setFill(Drawable fill) {
        this.fill = fill;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fill == null) {
            return;
        }
        float w = getWidth(), h = getHeight();
        path.reset();
        if (direction == UP || direction == DOWN) {
            // For UP on a 20×10 view, tip=0 and base=10, so the points are (10,0), (0,10) and
            // (20,10). The base then spans 2h, twice the depth.
            float tip = direction == UP ? 0 : h, base = h - tip;
            path.moveTo(w / 2, tip);
            path.lineTo(w / 2 - h, base);
            path.lineTo(w / 2 + h, base);
        } else {
            float tip = direction == LEFT ? 0 : w, base = w - tip;
            path.moveTo(tip, h / 2);
            path.lineTo(base, h / 2 - w);
            path.lineTo(base, h / 2 + w);
        }
        path.close();
        // save and restore keep the triangular clip from reaching any later drawing on the same
        // canvas.
        canvas.save();
        canvas.clipPath(path);
        fill.setBounds(0, 0, (int) w, (int) h);
        fill.draw(canvas);
        canvas.restore();
    }
}
