package com.rentevio.remote;

/**
 * Told when the big screen's drawing board opens or closes.
 */
public interface DrawingBoardListener {
    /**
     * Each callback carries the session's controller.
     */
    void onOpened(MiracastController controller);

    void onClosed(MiracastController controller);
}
