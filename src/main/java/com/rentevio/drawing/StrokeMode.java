package com.rentevio.drawing;

/**
 * What a gesture turned out to be when its stroke ends.
 */
public enum StrokeMode {
    /** the finger moved past the touch slop: a drawing */
    Draw,
    /** the finger stayed within the touch slop */
    Tap,
    /** a second finger joined: a pan/zoom, not a drawing */
    Transform
}
