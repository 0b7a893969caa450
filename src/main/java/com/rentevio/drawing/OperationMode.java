package com.rentevio.drawing;

/**
 * How the next touches of a {@link TransformView} are used.
 */
public enum OperationMode {
    /** one finger draws, a second finger turns the gesture into a pan/zoom of the whole view */
    AUTO,
    /** the gesture is a stroke until it ends, whatever other fingers do */
    DRAW
}
