package com.rentevio.drawing;

import android.graphics.RectF;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.Document;
import com.rentevio.drawing.model.DrawingGesture;
import com.rentevio.drawing.model.StrokePoint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * The finished strokes and layer moves of a document, in order, with its own undo cursor and
 * clear marks, from which the compact track data is made.
 */
public class StrokeHistory implements Serializable {
    /** first bytes of the track data, before compression: "TRK" and the format version 1 */
    static final int TRACK_MAGIC = 0x54524B01;

    /** recorded steps; null marks a clear */
    private final List<DrawingGesture> entries = new ArrayList<DrawingGesture>();
    /**
     * Number of entries in effect, from 0 to entries.size(); entries at and after it can be
     * redone.
     */
    private int cursor;

    /**
     * @param document the document whose steps are recorded; the entries are its step objects
     */
    public StrokeHistory(Document document) {
    }

    /**
     * Adds a finished step, cutting off what could be redone.
     */
    public void record(DrawingGesture step) {
        // Cuts off the redo tail: with 5 entries and cursor 3, entries 3 and 4 are dropped before
        // the new one is added.
        entries.subList(cursor, entries.size()).clear();
        entries.add(step);
        cursor = entries.size();
    }

    /**
     * Records the step unless it is already the newest entry.
     */
    public void update(DrawingGesture step) {
        // Identity test, so the step that was just recorded is not added twice; an equal but
        // distinct object is still recorded.
        if (cursor == 0 || entries.get(cursor - 1) != step) {
            record(step);
        }
    }

    public void undo() {
        if (cursor > 0) {
            cursor--;
        }
    }

    public void redo() {
        if (cursor < entries.size()) {
            cursor++;
        }
    }

    /**
     * Marks a clear: the steps before it leave the track, and an undo brings them back.
     */
    public void clear() {
        // A null entry is a clear, so undo steps back over it like any other entry.
        record(null);
    }

    /**
     * Encodes the steps in effect (after the last clear, before the cursor), deflated. Before
     * compression: int magic, short width, short height, int background colour, UTF image Uri,
     * int step count, then per step: byte type (1 draw, 2 transform), int layer, and
     * for a draw int colour, float width, boolean eraser, int point count, the first point as two
     * shorts and each next one as two shorts of difference from the one before; for a transform
     * four floats of bounds and float scale.
     *
     * @return the data, or null when it could not be written
     */
    public byte[] encodeTrack(int width, int height, int bgColor, String imageUri) {
        // Scans back from the cursor to the nearest clear: with [a, null, b, c] and cursor 4, from
        // is 2 and only b and c are written.
        int from = 0;
        for (int i = cursor - 1; i >= 0; i--) {
            if (entries.get(i) == null) {
                from = i + 1;
                break;
            }
        }
        List<DrawingGesture> steps = entries.subList(from, cursor);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes));
            out.writeInt(TRACK_MAGIC);
            // writeShort keeps the low 16 bits, so sizes above 65535 wrap.
            out.writeShort(width);
            out.writeShort(height);
            out.writeInt(bgColor);
            // writeUTF fails on text longer than 65535 encoded bytes; the IOException makes this
            // method return null.
            out.writeUTF(imageUri);
            out.writeInt(steps.size());
            for (DrawingGesture step : steps) {
                // Every step that is not a Draw is written as a transform.
                boolean draw = step.getType() == DrawingGesture.StepType.Draw;
                out.writeByte(draw ? 1 : 2);
                out.writeInt(step.getLayerHierarchy());
                if (draw) {
                    Brush brush = step.getBrush();
                    out.writeInt(brush.getColor());
                    out.writeFloat(brush.getSize());
                    out.writeBoolean(brush.isEraser());
                    List<StrokePoint> points = step.getStroke().getPoints();
                    out.writeInt(points.size());
                    // Deltas start from 0,0, so the first point goes out absolute: (10,20) then
                    // (13,18) is written as 10,20 then 3,-2. Points are rounded to whole pixels.
                    int x = 0, y = 0;
                    for (StrokePoint p : points) {
                        int px = Math.round(p.getX()), py = Math.round(p.getY());
                        out.writeShort(px - x);
                        out.writeShort(py - y);
                        x = px;
                        y = py;
                    }
                } else {
                    RectF r = step.getTransform().getBounds();
                    out.writeFloat(r.left);
                    out.writeFloat(r.top);
                    out.writeFloat(r.right);
                    out.writeFloat(r.bottom);
                    out.writeFloat(step.getScale());
                }
            }
            // Closing finishes the deflate stream; the bytes are complete only after this.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes.toByteArray();
    }
}
