package com.rentevio.remote;

/**
 * Told when the session attaches to or detaches from the big screen.
 */
public interface RemoteStateListener {
    /**
     * Each callback carries the session's controller.
     */
    void onAttach(MiracastController controller);

    void onDetach(MiracastController controller);
}
