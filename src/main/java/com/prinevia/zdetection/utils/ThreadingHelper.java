package com.prinevia.zdetection.utils;

import com.prinevia.zlog.ZLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Has the functionality to run tasks on a thread.  All the tasks into this class will run on a single thread
 * in the background.  Use this class for running tasks asynchronously to the main UI thread.
 */
public class ThreadingHelper {

    /**
     * Created lazily on first use and then reused, so every task runs one at a time on the same
     * background thread.
     */
    private static ScheduledExecutorService executor;
    private final Object lock = new Object();
    private static ThreadingHelper instance;

    /**
     * Static getInstance.
     */
    public static ThreadingHelper getInstance() {
        if (instance == null) {
            instance = new ThreadingHelper();
        }
        return instance;
    }

    /**
     * The executor used to run the tasks on.
     */
    private ScheduledExecutorService getExecutor() {
        synchronized (lock) {
            if (executor == null)
                executor = Executors.newSingleThreadScheduledExecutor();
            return executor;
        }
    }

    /**
     * Submit a task to the executor sequentially with a time delay
     *
     * @param delay in milliseconds
     */
    public void submit(final Runnable task, long delay) {
        // Logged before the null check, so a null task still shows up as "submit: null".
        logInfo("submit: " + task + " delay=" + delay);
        if (task != null) {
            // Any Throwable from scheduling is swallowed, so the caller gets no signal that the
            // task will never run.
            try {
                // A positive delay is in milliseconds, e.g. 500 runs no earlier than half a second
                // later; zero or negative runs as soon as the thread is free.
                if (delay > 0) {
                    getExecutor().schedule(task, delay, TimeUnit.MILLISECONDS);
                } else {
                    getExecutor().submit(task);
                }
            } catch (Throwable e) {
                // scheduling failures are silently ignored
            }
        } else {
            logWarning("Null task was passed in...");
        }
    }

    /**
     * Log info for this class.
     */
    private static void logInfo(final String message) {
        ZLog.i("ThreadingHelper: " + message);
    }

    /**
     * Log a warning for this class.
     */
    private static void logWarning(final String message) {
        ZLog.w("ThreadingHelper: " + message);
    }
}
