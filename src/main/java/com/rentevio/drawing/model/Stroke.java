package com.rentevio.drawing.model;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The points of one gesture, in content coordinates.
 */
public class Stroke implements Serializable {
    private final List<StrokePoint> points = new ArrayList<StrokePoint>();

    public void addPoint(float x, float y) {
        points.add(new StrokePoint(x, y));
    }

    public List<StrokePoint> getPoints() {
        // The live list: adding to it changes the stroke.
        return points;
    }

    /**
     * @return the smallest rectangle holding every point, widened by half the stroke width on
     * each side; empty when there are no points
     */
    public RectF getBounds(float width) {
        RectF r = new RectF();
        if (points.isEmpty()) {
            return r;
        }
        StrokePoint first = points.get(0);
        // Starts at the first point rather than an empty rectangle, whose union would pull the
        // bounds out to (0, 0).
        r.set(first.getX(), first.getY(), first.getX(), first.getY());
        for (StrokePoint p : points) {
            r.union(p.getX(), p.getY());
        }
        // A negative inset widens: points spanning 10..30 with width 4 give 8..32.
        r.inset(-width / 2, -width / 2);
        return r;
    }

    /**
     * @return a smooth path through the points (quadratic curves between their midpoints); one
     * point gives a dot
     */
    public Path toPath() {
        Path path = new Path();
        if (points.isEmpty()) {
            return path;
        }
        StrokePoint prev = points.get(0);
        path.moveTo(prev.getX(), prev.getY());
        if (points.size() == 1) {
            // A 0.1 segment gives a single point some length, so it draws as a dot.
            path.lineTo(prev.getX() + 0.1f, prev.getY());
        }
        for (int i = 1; i < points.size(); i++) {
            StrokePoint p = points.get(i);
            // Each point is the control point of a curve ending halfway to the next, so segments
            // join smoothly.
            path.quadTo(prev.getX(), prev.getY(), (prev.getX() + p.getX()) / 2, (prev.getY() + p.getY()) / 2);
            prev = p;
        }
        // Finishes the last half-segment up to the final point.
        path.lineTo(prev.getX(), prev.getY());
        return path;
    }
}
