/*
 * Receives a DrawingView together with whether undo and redo are currently possible.
 */
package com.rentevio.drawing;

public interface OnStateChangedListener {
    void onStateChanged(DrawingView view, boolean canUndo, boolean canRedo);
}
