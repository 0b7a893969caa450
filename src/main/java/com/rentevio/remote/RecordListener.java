package com.rentevio.remote;

/**
 * Recording state on the big screen.
 */
public interface RecordListener {
    void onStart();

    void onPause();

    void onResume();

    void onStop();

    /**
     * Failure has its own callback, apart from onStop.
     */
    void onFail();
}
