package com.rentevio.media;

import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The microphone, encoded to AAC, shared by every listener: it records from the first listener on
 * until the last one leaves.
 */
public final class AudioRecorder {
    public interface Listener {
        void onStopped(AudioRecorder recorder);

        void onFormat(AudioRecorder recorder, MediaFormat format);

        void onData(AudioRecorder recorder, byte[] data, int offset, int length, long pts, int flags);
    }

    private static final AudioRecorder INSTANCE = new AudioRecorder();

    /**
     * Copy-on-write so callbacks on the capture thread iterate without the lock while listeners
     * come and go.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Capture capture = new Capture();
    /**
     * Kept so a listener that joins later is told the format; cleared when the capture ends.
     */
    private volatile MediaFormat format;
    private boolean running;

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    public boolean hasListener(Listener listener) {
        return listeners.contains(listener);
    }

    /** A listener that joins a running capture is told the format at once. */
    public synchronized void addListener(Listener listener) {
        // A listener added twice is kept once.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        if (!running) {
            running = true;
            capture.start();
        } else if (format != null) {
            listener.onFormat(this, format);
        }
    }

    /** The removed listener is told the capture stopped; the last one stops the microphone. */
    public void removeListener(Listener listener) {
        boolean last;
        synchronized (this) {
            if (!listeners.remove(listener)) return;
            last = listeners.isEmpty();
        }
        // Told outside the lock, so the listener may call back into this recorder.
        listener.onStopped(this);
        // Outside the lock because stop waits for onEnd, and onEnd needs this lock.
        if (last) capture.stop();
    }

    public int getSampleRate() {
        return capture.sampleRate;
    }

    public int getChannelCount() {
        return capture.channelCount;
    }

    /** Frames one AAC packet for the stream: out must hold length + 7 bytes. */
    public int process(byte[] data, int offset, int length, byte[] out) {
        return capture.frame(data, offset, length, out);
    }

    private final class Capture extends AacCapture {
        Capture() {
            // Mono at 44100 Hz.
            super(MediaRecorder.AudioSource.MIC, 44100, 1);
        }

        @Override
        void onFormat(MediaFormat mediaFormat) {
            format = mediaFormat;
            for (Listener l : listeners) l.onFormat(AudioRecorder.this, mediaFormat);
        }

        @Override
        void onData(byte[] data, int offset, int length, long pts, int flags) {
            for (Listener l : listeners) l.onData(AudioRecorder.this, data, offset, length, pts, flags);
        }

        @Override
        void onEnd() {
            // A failed source tells every listener it stopped, so none waits for data.
            List<Listener> left;
            synchronized (AudioRecorder.this) {
                running = false;
                format = null;
                // Copied and cleared under the lock, then told outside it; a listener removed
                // before this is not told twice.
                left = new java.util.ArrayList<>(listeners);
                listeners.clear();
            }
            for (Listener l : left) l.onStopped(AudioRecorder.this);
        }
    }
}
