package com.rentevio.remote;

/**
 * Told when the big screen's spot opens or closes.
 */
public interface SpotListener {
    /**
     * Each callback carries the session's controller.
     */
    void onOpened(MiracastController controller);

    void onClosed(MiracastController controller);
}
