package com.rentevio.remote;

/**
 * Recording on the big screen: its state and time, start, pause, stop and playback, and the big
 * screen's camera.
 */
public interface ScreenControl {
    boolean isRecording();

    boolean isRecordingPaused();

    long getRecordedDuration();

    void pauseRecording();

    void stopRecording();

    void playRecording();

    void openServerCamera();

    void setStatusListener(RecordListener listener);

    void startRecording(boolean withVoice);
}
