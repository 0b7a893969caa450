package com.rentevio.remote;

/**
 * Playback operations: state queries, transport and seeking.
 */
public interface PlaybackControl {
    boolean isRecording();

    boolean isPaused();

    boolean isBuffering();

    boolean isSeekable();

    void play();

    void pause();

    void stop();

    void seekTo(long timestamp);

    void setPlaybackListener(PlaybackListener listener);
}
