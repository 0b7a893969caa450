package com.rentevio.remote;

/**
 * Told when the big screen asks to stop all media.
 */
public interface ForceStopListener {
    /**
     * Unlike the other listeners, it gets no controller.
     */
    void onForceStop();
}
