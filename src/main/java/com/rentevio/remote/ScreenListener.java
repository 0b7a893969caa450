package com.rentevio.remote;

/**
 * Told when the session attaches or detaches, and of the big screen's size.
 */
public interface ScreenListener {
    void onAttach(MiracastController controller);

    void onDetach(MiracastController controller);

    /**
     * The size is the big screen's, not this device's.
     */
    void onSizeChanged(MiracastController controller, int width, int height);
}
