package com.rentevio.remote;

/**
 * Told when the big screen's glass opens or closes.
 */
public interface GlassListener {
    /**
     * Each callback carries the session's controller.
     */
    void onOpened(MiracastController controller);

    void onClosed(MiracastController controller);
}
