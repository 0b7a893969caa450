/*
 * Declares playback state, transport controls, seeking and a listener; MiracastController inherits
 * these.
 */
package com.rentevio.remote;

public interface PlaybackControl {
    boolean isPlaying();

    boolean isPaused();

    boolean canPause();

    boolean isSeekable();

    void play();

    void pause();

    void stop();

    void seekTo(long timestamp);

    void setPlaybackListener(PlaybackListener listener);
}
