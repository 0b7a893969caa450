package com.rentevio.ik.filebrowser;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends local files to the remote. enqueue offers a file (MsgFile action 4); once the remote
 * accepts it (action -1), enqueueFile queues the send, and the queue sends one file at a time.
 */
public final class TaskManager {
    private static final TaskManager INSTANCE = new TaskManager();

    /**
     * One thread, so accepted files are sent one after another, in the order enqueueFile was
     * called.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Concurrent map, since tasks are added by enqueueFile callers and read by findTask from other
     * threads; this class never removes an entry.
     */
    private final Map<Long, FileTask> tasks = new ConcurrentHashMap<Long, FileTask>();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    /** Offers the file to the remote; it is sent only after the remote accepts. */
    public void enqueue(File file) {
        // Nothing is queued here; enqueueFile must be called for this file once the remote accepts
        // it.
        FileSendTask.sendFileInfo(file);
    }

    /** Queues the send of a file the remote has accepted. */
    public void enqueueFile(File file) {
        final UploadTask task = new UploadTask(file);
        // Registered before it is queued, so findTask finds the task while it waits its turn.
        tasks.put(task.getId(), task);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    /** The task with this id, or null. */
    public FileTask findTask(long id) {
        return tasks.get(id);
    }
}
