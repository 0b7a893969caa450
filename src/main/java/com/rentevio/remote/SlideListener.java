package com.rentevio.remote;

/**
 * Told when a slide show opens on the big screen, changes slide (one-based) or is cleared.
 */
public interface SlideListener {
    void onPptOpened(MiracastController controller);

    /**
     * The slide is one-based; the first slide is 1.
     */
    void onSlideChanged(MiracastController controller, int slide);

    void onPptCleared(MiracastController controller);
}
