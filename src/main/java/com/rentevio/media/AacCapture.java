/*
 * Records 16-bit PCM from one AudioRecord source and encodes it with an AAC-LC MediaCodec on a
 * thread of its own. start launches run, and stop clears the running flag and joins that thread.
 * run owns the recorder and the codec, passes the output format and each encoded frame to the
 * subclass, and in its finally releases both and calls onEnd, whether the loop ended through stop,
 * a read error or an exception. frame wraps one raw encoded frame in an ADTS header built from
 * sampleRate and channelCount.
 */
package com.rentevio.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Records PCM from one audio source on its own thread and encodes it to AAC; AudioRecorder (the
 * microphone) and AudioPlayer (the system's playback) both run on it.
 */
abstract class AacCapture implements Runnable {
    /**
     * The position in this table is the ADTS sampling-frequency index written by frame; 44100 sits
     * at index 4.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};

    final int sampleRate;
    final int channelCount;
    private final int source;
    /**
     * The field is volatile so the capture thread sees stop's write without holding a lock.
     */
    private volatile boolean running;
    private Thread thread;

    AacCapture(int source, int sampleRate, int channelCount) {
        this.source = source;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    void start() {
        running = true;
        thread = new Thread(this, getClass().getSimpleName());
        thread.start();
    }

    /** Ends the capture and waits for the thread; onEnd runs before this returns. */
    void stop() {
        running = false;
        // The join is skipped when stop runs on the capture thread itself, such as from a
        // callback, because a thread joining itself would never return.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The thread is cleared so a later stop does not join a thread that has already ended.
        thread = null;
    }

    abstract void onFormat(MediaFormat format);

    abstract void onData(byte[] data, int offset, int length, long pts, int flags);

    /** The capture ended, asked for or because the source or the encoder failed. */
    abstract void onEnd();

    @Override
    public void run() {
        AudioRecord record = null;
        MediaCodec codec = null;
        try {
            // Only a count of 2 records stereo; every other count records mono.
            final int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            final int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is twice the larger of the platform minimum and 4096 bytes: a minimum of
            // 3528 gives 8192, and so does a negative error code from getMinBufferSize.
            record = new AudioRecord(source, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096) * 2);
            // An unusable source throws here, and the catch and finally then log the failure,
            // release the recorder and call onEnd.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("audio source not available");
            final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // The bitrate is 64 kbit/s per channel, so stereo gets 128000.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channelCount);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The codec is started before recording so input buffers are ready for the first PCM
            // chunk.
            codec.start();
            record.startRecording();
            // 2048 bytes are 1024 mono or 512 stereo 16-bit frames, about 23 ms of mono audio at
            // 44100 Hz.
            final byte[] pcm = new byte[2048];
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // frame only grows and is reused for every packet, so onData must copy what it keeps
            // before returning.
            byte[] frame = new byte[0];
            while (running) {
                final int read = record.read(pcm, 0, pcm.length);
                // A negative read is an AudioRecord error code and ends the capture.
                if (read < 0) break;
                // The call waits up to 10 ms (10000 µs) for an input buffer; if none frees up,
                // this PCM chunk is dropped and the next read overwrites it.
                final int in = codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    final ByteBuffer buffer = codec.getInputBuffer(in);
                    buffer.clear();
                    final int count = Math.min(read, buffer.remaining());
                    buffer.put(pcm, 0, count);
                    // The timestamp is the monotonic clock at queue time, converted from
                    // nanoseconds to microseconds.
                    codec.queueInputBuffer(in, 0, count, System.nanoTime() / 1000, 0);
                }
                int out;
                // Ready output is drained without waiting until the codec reports none; other
                // negative status codes pass through the loop unhandled.
                while (running && (out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        onFormat(codec.getOutputFormat());
                    } else if (out >= 0) {
                        // Codec-config buffers and empty buffers are not passed on; only encoded
                        // audio reaches onData.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            if (frame.length < info.size) frame = new byte[info.size];
                            final ByteBuffer buffer = codec.getOutputBuffer(out);
                            buffer.position(info.offset);
                            buffer.get(frame, 0, info.size);
                            onData(frame, 0, info.size, info.presentationTimeUs, info.flags);
                        }
                        // Every dequeued buffer is released, skipped ones included, or the encoder
                        // would run out of output buffers.
                        codec.releaseOutputBuffer(out, false);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "audio capture failed", e);
        } finally {
            if (record != null) {
                try {
                    // stop throws IllegalStateException if recording never started, such as after
                    // a failure above; it is ignored so release still runs.
                    record.stop();
                } catch (IllegalStateException ignored) {
                }
                record.release();
            }
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException ignored) {
                }
                codec.release();
            }
            // running is cleared on every exit path, so a failed capture also reads as stopped
            // before the subclass is told.
            running = false;
            onEnd();
        }
    }

    /** Writes the 7-byte ADTS header of an AAC-LC frame, then the frame; returns the length written. */
    int frame(byte[] data, int offset, int length, byte[] out) {
        // A rate missing from the table falls back to index 4, the 44100 entry.
        int rateIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) if (SAMPLE_RATES[i] == sampleRate) rateIndex = i;
        // The ADTS frame length counts the 7-byte header: a 200-byte frame gives size 207.
        final int size = length + 7;
        out[0] = (byte) 0xFF;
        // With the 0xFF before it, this completes the 12-bit syncword; it then marks MPEG-4 and no
        // CRC.
        out[1] = (byte) 0xF1;
        // This byte holds profile 1 (AAC LC minus one), the rate index and the channel count's top
        // bit; at 44100 Hz mono it is (1<<6)|(4<<2) = 0x50.
        out[2] = (byte) ((1 << 6) | (rateIndex << 2) | (channelCount >> 2));
        // This byte holds the channel count's low two bits and the length's top two of 13 bits:
        // for mono and size 207 it is 0x40.
        out[3] = (byte) (((channelCount & 3) << 6) | (size >> 11));
        // This byte holds the length's middle eight bits: (207 & 0x7FF) >> 3 = 25.
        out[4] = (byte) ((size & 0x7FF) >> 3);
        // This byte holds the length's low three bits, then the start of buffer fullness 0x7FF: (7
        // << 5) | 0x1F = 0xFF for size 207.
        out[5] = (byte) (((size & 7) << 5) | 0x1F);
        // This byte holds the rest of buffer fullness and a zero "raw data blocks minus one",
        // meaning one AAC frame per header.
        out[6] = (byte) 0xFC;
        System.arraycopy(data, offset, out, 7, length);
        return size;
    }
}
