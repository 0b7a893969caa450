/*
 * Acts as a process-wide crash logger. getInstance gives one shared object, and init installs it
 * as the default uncaught-exception handler. Each uncaught exception is appended to a crash file
 * and then passed on to the handler that was installed before. setLogDir works before or after
 * init, because init only fills in the folder when none is set.
 */
package com.rentevio.common.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the app's crash logs: an uncaught exception is written to a dated file in the log
 * folder before the previous handler (the system's) runs.
 */
public final class LogHelper implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "LogHelper";
    private static LogHelper instance;

    private Thread.UncaughtExceptionHandler previous;
    private File logDir;

    private LogHelper() {
    }

    /**
     * Synchronized so that two threads can't each create their own instance.
     */
    public static synchronized LogHelper getInstance() {
        if (instance == null) {
            instance = new LogHelper();
        }
        return instance;
    }

    /**
     * Installs the crash handler once; the log folder defaults to "Logs" in the app's files.
     */
    public void init(Context context) {
        if (logDir == null) {
            logDir = new File(context.getFilesDir(), "Logs");
        }
        // Once previous is set, a later init leaves the handler chain unchanged.
        if (previous == null) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setLogDir(File dir) {
        logDir = dir;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        writeCrash(thread, e);
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }

    File writeCrash(Thread thread, Throwable e) {
        // logDir is read once so the check and the write use the same folder; a null folder, or
        // one that can't be created, drops the crash.
        File dir = logDir;
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        Date now = new Date();
        // Names have one-second resolution, so FileWriter's append mode lets two crashes in the
        // same second share a file instead of one overwriting the other.
        File file = new File(dir, "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".log");
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(now + " thread " + thread.getName());
            e.printStackTrace(out);
            return file;
        } catch (IOException io) {
            Log.w(TAG, "cannot write " + file, io);
            return null;
        }
    }
}
