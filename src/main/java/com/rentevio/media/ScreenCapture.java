/*
 * Mirrors the default display into an H.264 encoder through a virtual display and hands each
 * encoded frame to the registered listeners on a background thread. The first start builds the
 * encoder, its input surface and the virtual display, then launches the drain thread. Later starts
 * only add the listener and replay the current output format. The drain thread publishes the
 * output format and the joined codec data through volatile fields, which encode and getCodecData
 * read from other threads. When stop removes the last listener, release ends the drain loop, waits
 * for the thread, and tears down the display, codec and surface in that order.
 */
package com.rentevio.media;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Casts the screen: a virtual display mirrors it into an H.264 encoder, whose frames go to every
 * listener. The capture runs from the first listener on until the last one stops.
 */
public final class ScreenCapture {
    /**
     * maxSize caps the longer screen side in pixels, and bitrate is the encoder bitrate in bits
     * per second.
     */
    public enum Quality {
        MAX_1080P(1920, 6000000), MAX_720P(1280, 3000000);

        final int maxSize;
        final int bitrate;

        Quality(int maxSize, int bitrate) {
            this.maxSize = maxSize;
            this.bitrate = bitrate;
        }
    }

    public interface Listener {
        void onStopped(ScreenCapture capture);

        void onFormat(ScreenCapture capture, MediaFormat format);

        void onData(ScreenCapture capture, byte[] data, int offset, int length, long pts, int flags);
    }

    /**
     * A single process-wide instance, so every caller shares one encoder and one listener list.
     */
    private static final ScreenCapture INSTANCE = new ScreenCapture();
    private static final int FRAME_RATE = 30;

    /**
     * The drain thread iterates this list without the lock while start and stop change it under
     * the monitor; each iteration works on a snapshot, so a listener removed mid-frame can still
     * get that frame.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Quality quality = Quality.MAX_1080P;
    private int width;
    private int height;
    /**
     * Written by the drain thread and read by other callers; both stay null until the encoder
     * reports its output format, and again after release.
     */
    private volatile MediaFormat format;
    private volatile byte[] codecData;
    private MediaCodec codec;
    private Surface surface;
    private VirtualDisplay display;
    /**
     * Condition of the drain loop; release clears it before joining the thread.
     */
    private volatile boolean running;
    private Thread drainer;

    public static ScreenCapture getInstance() {
        return INSTANCE;
    }

    public boolean hasListener(Listener listener) {
        return listeners.contains(listener);
    }

    /** Takes effect at the next start. */
    public void setQuality(Quality quality) {
        // Read when start sizes the encoder and by getBitrate, so a change while running alters
        // only what getBitrate reports.
        this.quality = quality;
    }

    /**
     * Starts mirroring through the projection, or, without one, through a display only a system
     * app may create. If neither can be opened the listener is told it stopped.
     */
    public synchronized void start(Context context, MediaProjection projection, Listener listener) {
        // A listener that is already registered is ignored, so a repeated start cannot double its
        // callbacks.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        if (running) {
            // The new listener joins the running encoder; if the format is already known it gets
            // it at once, otherwise it gets it from the drain thread with the others.
            if (format != null) listener.onFormat(this, format);
            return;
        }
        try {
            final DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
            // Shrinks only, never enlarges. Example: a 2400x1080 screen at MAX_1080P gives scale
            // 1920/2400 = 0.8, which makes 1920x864.
            final float scale = Math.min(1f, quality.maxSize / (float) Math.max(metrics.widthPixels, metrics.heightPixels));
            // Clearing the lowest bit rounds down to an even size, as 4:2:0 encoding expects; for
            // example, 865 becomes 864.
            width = Math.round(metrics.widthPixels * scale) & ~1;
            height = Math.round(metrics.heightPixels * scale) & ~1;
            final MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // Frames come from the input surface instead of buffers queued by the app.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, quality.bitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame per second, so a listener that joins late soon gets a frame it can
            // start from.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be made after configure and before start.
            surface = codec.createInputSurface();
            codec.start();
            if (projection != null) {
                display = projection.createVirtualDisplay("ScreenCapture", width, height, metrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            } else {
                // Without a projection, the mirroring display needs system privilege; if that is
                // missing, the call throws into the catch below.
                display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).createVirtualDisplay("ScreenCapture",
                        width, height, metrics.densityDpi, surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
            }
            // Set before the thread starts so the drain loop does not exit at once.
            running = true;
            drainer = new Thread(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            }, "ScreenCapture");
            drainer.start();
        } catch (Exception | LinkageError e) {
            // Catches every failure, including a LinkageError from missing platform classes.
            // release tears down whatever was built, and the listener gets the same ending as a
            // normal stop, while start still holds the monitor.
            Log.e("ScreenCapture", "screen capture not available", e);
            release();
            listeners.remove(listener);
            listener.onStopped(this);
        }
    }

    /**
     * The listener is told the capture stopped; the last one ends it. withoutProjection is true
     * when the capture ran without a MediaProjection. A projection stays with its holder, which may
     * start again with it.
     */
    public void stop(Listener listener, boolean withoutProjection) {
        boolean last;
        synchronized (this) {
            // An unregistered listener returns silently and is not told anything.
            if (!listeners.remove(listener)) return;
            last = listeners.isEmpty();
            if (last) release();
        }
        // Called outside the lock, after any teardown has finished.
        listener.onStopped(this);
    }

    /**
     * Width and height come from the last start and stay set after release.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return quality.bitrate;
    }

    public int getFrameRate() {
        return FRAME_RATE;
    }

    /** The encoder's SPS and PPS, in Annex-B form. */
    public byte[] getCodecData() {
        // Null before the first output format and after release.
        return codecData;
    }

    /**
     * Copies one frame for the stream, with the codec data before each key frame so a viewer can
     * join at any key frame; out must hold length + 4096 bytes. Returns the length written.
     */
    public int encode(byte[] data, int offset, int length, int flags, byte[] out) {
        int pos = 0;
        // Read once, so a concurrent release cannot change the array between the check and the
        // copy.
        final byte[] config = codecData;
        // Example: 30 bytes of codec data and a 5000-byte key frame put the codec data at 0..29
        // and the frame from 30, returning 5030. Codec data over 4096 bytes is left out, which
        // keeps the size bound of out.
        if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && config != null && config.length <= 4096) {
            System.arraycopy(config, 0, out, 0, config.length);
            pos = config.length;
        }
        System.arraycopy(data, offset, out, pos, length);
        return pos + length;
    }

    /** 1 for a key frame, 0 for any other. */
    public static int getFrameType(int flags) {
        return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 1 : 0;
    }

    private void drain() {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Grows only and is reused for every frame, so a listener must copy any data it keeps past
        // onData.
        byte[] frame = new byte[0];
        try {
            while (running) {
                // The 10000 µs timeout means running is rechecked at least every 10 ms, which lets
                // release's join finish; negative indices other than a format change are ignored.
                final int index = codec.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    final MediaFormat outputFormat = codec.getOutputFormat();
                    // For AVC, csd-0 and csd-1 hold the SPS and PPS. codecData is written before
                    // format, so anyone who sees a non-null format also sees the codec data.
                    codecData = join(outputFormat.getByteBuffer("csd-0"), outputFormat.getByteBuffer("csd-1"));
                    format = outputFormat;
                    for (Listener l : listeners) l.onFormat(this, outputFormat);
                } else if (index >= 0) {
                    // Codec-config buffers are skipped because the same bytes arrive through csd
                    // in the format; empty buffers are skipped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        if (frame.length < info.size) frame = new byte[info.size];
                        final ByteBuffer buffer = codec.getOutputBuffer(index);
                        buffer.position(info.offset);
                        buffer.get(frame, 0, info.size);
                        for (Listener l : listeners) l.onData(this, frame, 0, info.size, info.presentationTimeUs, info.flags);
                    }
                    // Every dequeued buffer is returned, skipped ones included; otherwise the
                    // encoder runs out of output buffers and stalls.
                    codec.releaseOutputBuffer(index, false);
                }
            }
        } catch (IllegalStateException e) {
            // The encoder was released by stop().
        }
    }

    /**
     * A null buffer counts as empty; duplicate() reads without moving the format buffer's own
     * position. Example: 20 and 8 bytes give 28, with b starting at 20.
     */
    private static byte[] join(ByteBuffer a, ByteBuffer b) {
        final int sizeA = a != null ? a.remaining() : 0, sizeB = b != null ? b.remaining() : 0;
        final byte[] result = new byte[sizeA + sizeB];
        if (a != null) a.duplicate().get(result, 0, sizeA);
        if (b != null) b.duplicate().get(result, sizeA, sizeB);
        return result;
    }

    private void release() {
        // Cleared first, so the drain loop leaves at its next dequeue timeout.
        running = false;
        // When a listener calls stop from inside onData or onFormat, release runs on the drain
        // thread itself, and joining it would wait forever.
        if (drainer != null && drainer != Thread.currentThread()) {
            try {
                drainer.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and teardown still goes on.
                Thread.currentThread().interrupt();
            }
        }
        drainer = null;
        // The display is released first, so nothing still draws into the surface of a stopped
        // encoder.
        if (display != null) display.release();
        display = null;
        if (codec != null) {
            try {
                // stop throws if the codec never started (for example after a failed configure);
                // the exception is ignored so release still runs.
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
        }
        codec = null;
        if (surface != null) surface.release();
        surface = null;
        // Cleared so a later start does not replay a stale format to new listeners.
        format = null;
        codecData = null;
    }
}
