package com.rentevio.media;

import android.media.MediaFormat;
import android.media.MediaRecorder;

/**
 * The system's audio playback, encoded to AAC. Only a system-uid app may record it.
 */
public final class AudioPlayer {
    public interface Listener {
        void onStopped(AudioPlayer player);

        void onFormat(AudioPlayer player, MediaFormat format);

        void onData(AudioPlayer player, byte[] data, int offset, int length, long pts, int flags);
    }

    private final Listener listener;
    /**
     * REMOTE_SUBMIX captures what the device plays; stereo at 44100 Hz gives ADTS rate index 4.
     */
    private final AacCapture capture = new AacCapture(MediaRecorder.AudioSource.REMOTE_SUBMIX, 44100, 2) {
        @Override
        void onFormat(MediaFormat format) {
            listener.onFormat(AudioPlayer.this, format);
        }

        @Override
        void onData(byte[] data, int offset, int length, long pts, int flags) {
            listener.onData(AudioPlayer.this, data, offset, length, pts, flags);
        }

        @Override
        void onEnd() {
            // Called on the capture thread once it ends, whether stopped or failed.
            listener.onStopped(AudioPlayer.this);
        }
    };

    public AudioPlayer(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        capture.start();
    }

    /** Ends the capture; the listener is told it stopped. */
    public void stop() {
        // Blocks until the capture thread ends, unless called from that thread.
        capture.stop();
    }

    public int getSampleRate() {
        return capture.sampleRate;
    }

    public int getChannelCount() {
        return capture.channelCount;
    }

    /** Frames one AAC packet for the stream: out must hold length + 7 bytes. */
    public int frame(byte[] data, int offset, int length, byte[] out) {
        return capture.frame(data, offset, length, out);
    }
}
