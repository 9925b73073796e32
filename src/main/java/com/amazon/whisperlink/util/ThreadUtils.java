package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    /**
     * A single daemon thread, so tasks never overlap and the worker does not keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WPWorker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the task on the shared worker thread; tasks run one at a time, in order.
     */
    public static void runInWorker(Runnable task) {
        WORKER.execute(task);
    }
}
