package com.rentevio.ik.filebrowser;

import java.io.File;

/** Sending one local file to the remote, run by TaskManager's queue through a FileSendTask. */
public class UploadTask extends FileTask {
    private final FileSendTask send;
    private volatile boolean started;

    UploadTask(File file) {
        send = new FileSendTask(file);
    }

    long getId() {
        return send.getTaskId();
    }

    /** Runs the send on its own thread and waits for it; skipped when cancelled first. */
    void run() {
        // The cancelled check and startTask hold the same lock as cancel, so either cancel sees
        // started or this run sees cancelled.
        synchronized (this) {
            if (cancelled) {
                finished = true;
                return;
            }
            started = true;
            send.startTask();
        }
        try {
            send.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A cancel during the join leaves progress where it was.
        if (!cancelled) progress = 100;
        finished = true;
    }

    @Override
    public synchronized void cancel() {
        super.cancel();
        if (started) {
            // cancelAndWait runs on its own thread, so cancel returns at once and this object's
            // lock is not held while it runs.
            new Thread("UploadTask-cancel") {
                @Override
                public void run() {
                    send.cancelAndWait();
                }
            }.start();
        }
    }
}
