package com.rentevio.ik.discovery;

import com.evtavia.tcp.MessageChannel;
import com.rentevio.ik.msg.MsgFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Streams a local media file to the remote over the message channel, for when the remote cannot
 * reach this device's web server. It uses the file transfer messages under the file's task id:
 * start (1, with name, size and resType 2), data (2) and end (3). The remote paces the stream
 * with setBitrate (bytes per second, 0 = as fast as the channel takes it) and moves it with
 * seek (a byte offset; the data that follows starts there). It ends by itself at the end of the
 * file or on a read error.
 */
public class FileRecorder {
    private static final int CHUNK = 16 * 1024;

    private final MessageChannel sink;
    private final File file;
    private final long taskId;
    private volatile boolean stopped;
    private volatile int bitrate;
    private volatile long seekTo = -1;
    private Thread thread;

    public FileRecorder(MessageChannel sink, File file) {
        this.sink = sink;
        this.file = file;
        // The id comes from the File's hash, so two recorders of the same path share a task id.
        this.taskId = file.hashCode();
    }

    public synchronized void start() {
        // A second start() does nothing; a recorder streams once.
        if (thread != null) return;
        thread = new Thread("FileRecorder") {
            @Override
            public void run() {
                stream();
            }
        };
        thread.start();
    }

    public void stop() {
        stopped = true;
    }

    public void setBitrate(int bytesPerSecond) {
        bitrate = bytesPerSecond;
    }

    public void seek(long offset) {
        seekTo = offset;
    }

    private void stream() {
        RandomAccessFile in = null;
        long size = file.length();
        try {
            in = new RandomAccessFile(file, "r");
            MsgFile start = new MsgFile(taskId, 1);
            start.fileName = file.getName();
            start.fileSize = size;
            start.resType = 2;
            sink.send(null, start);
            byte[] buf = new byte[CHUNK];
            long position = 0;
            while (!stopped) {
                // Read once per pass, so the value tested is the one applied.
                long target = seekTo;
                if (target >= 0) {
                    seekTo = -1;
                    // A negative offset counts as no seek; one past the end clamps to the size, so
                    // the next read ends the stream.
                    position = Math.max(0, Math.min(target, size));
                    in.seek(position);
                }
                int len = in.read(buf);
                // read() gives -1 at the end of the file.
                if (len <= 0) break;
                // buf is reused on the next pass, so each message gets its own array of exactly
                // len bytes.
                byte[] data = new byte[len];
                System.arraycopy(buf, 0, data, 0, len);
                MsgFile msg = new MsgFile(taskId, 2);
                msg.setData(data);
                sink.send(null, msg);
                position += len;
                int rate = bitrate;
                // With a rate, 16384 bytes at 32768 bytes per second pause 500 ms. Without one, it
                // waits 100 ms only while more than 10 messages are pending.
                long pause = rate > 0 ? len * 1000L / rate : (sink.getPendingCount() > 10 ? 100 : 0);
                if (pause > 0) Thread.sleep(pause);
            }
        } catch (IOException e) {
            // a read error ends the stream
        } catch (InterruptedException e) {
            // ends the stream
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }
        // When the file could not be opened no start was sent, so no end follows.
        if (in == null) return;
        MsgFile end = new MsgFile(taskId, 3);
        end.fileName = file.getName();
        end.fileSize = size;
        sink.send(null, end);
    }
}
