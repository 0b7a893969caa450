package com.rentevio.remote;

/**
 * Told when the big screen's brush opens or closes.
 */
public interface BrushListener {
    /**
     * Each callback carries the session's controller.
     */
    void onOpened(MiracastController controller);

    void onClosed(MiracastController controller);
}
