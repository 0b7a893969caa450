package com.rentevio.drawing.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The ordered steps of a drawing with an undo cursor: the steps before the cursor are in effect,
 * those after it can be redone until a new step cuts them off. The first step can't be undone.
 */
public class Document implements Serializable {
    private final List<DrawingGesture> steps = new ArrayList<DrawingGesture>();
    private int cursor;
    private int lastLayer;

    /**
     * @return a new step on the base layer
     */
    public DrawingGesture newStep() {
        return newStepOnLayer(0);
    }

    /**
     * @return a new step on a new layer
     */
    public DrawingGesture newLayerStep() {
        // lastLayer only grows, so a layer number is never reused, even after undo.
        return newStepOnLayer(++lastLayer);
    }

    public DrawingGesture newStepOnLayer(int layerHierarchy) {
        // A new step drops every undone step after the cursor, so they can no longer be redone.
        steps.subList(cursor, steps.size()).clear();
        DrawingGesture step = new DrawingGesture(layerHierarchy);
        steps.add(step);
        cursor = steps.size();
        return step;
    }

    /**
     * Drops the newest step for good; it can't be redone.
     */
    public void discardLastStep() {
        // Only when nothing is undone, and never the first step, so cursor stays at 1 or more.
        if (cursor == steps.size() && cursor > 1) {
            steps.remove(--cursor);
        }
    }

    /**
     * @return the steps in effect from the last Clear on
     */
    public List<DrawingGesture> getSteps() {
        int from = 0;
        // Searches back from the cursor, so an undone Clear hides nothing; the Clear found is
        // itself part of the result.
        for (int i = cursor - 1; i >= 0; i--) {
            if (steps.get(i).getType() == DrawingGesture.StepType.Clear) {
                from = i;
                break;
            }
        }
        // A copy: changing the list leaves the document as it is.
        return new ArrayList<DrawingGesture>(steps.subList(from, cursor));
    }

    public boolean canUndo() {
        // Stopping at 1 keeps the first step in effect.
        return cursor > 1;
    }

    public boolean canRedo() {
        return cursor < steps.size();
    }

    public void undo() {
        if (canUndo()) {
            cursor--;
        }
    }

    public void redo() {
        if (canRedo()) {
            cursor++;
        }
    }
}
