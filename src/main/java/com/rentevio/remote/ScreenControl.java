package com.rentevio.remote;

/**
 * Audio and video stream switches and mute for the screen session.
 */
public interface ScreenControl {
    boolean isMirrorEnabled();

    boolean isAudioEnabled();

    long getRecordedDuration();

    void startAudio();

    void stopAudio();

    void startVideo();

    void stopVideo();

    void setStatusListener(RecordListener listener);

    void setMuted(boolean mute);
}
