package com.rentevio.ik.filebrowser;

/**
 * A file transfer whose progress TaskProgressDialog shows: progress 0..100 (100 = finished
 * successfully), finished, cancelled, and a cancel that does not block.
 */
public abstract class FileTask {
    /**
     * volatile, so a read on any thread sees the latest value.
     */
    protected volatile int progress;
    protected volatile boolean finished;
    protected volatile boolean cancelled;

    public int getProgress() {
        return progress;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        // Only sets the flag; the transfer itself has to stop once it sees it.
        cancelled = true;
    }
}
