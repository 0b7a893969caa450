package com.rentevio.remote;

/**
 * Media playback state on the big screen; progress is in seconds.
 */
public interface PlaybackListener {
    void onStart();

    void onPause();

    void onResume();

    void onStop();

    /**
     * canSeek and canPause tell which controls the current media allows.
     */
    void onProgress(long position, long duration, boolean canSeek, boolean canPause);
}
