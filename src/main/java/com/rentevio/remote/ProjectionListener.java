package com.rentevio.remote;

/**
 * Told when casting this screen to the big screen starts or stops.
 */
public interface ProjectionListener {
    /**
     * Each callback carries the session's controller.
     */
    void onStarted(MiracastController controller);

    void onStopped(MiracastController controller);
}
