package com.amazon.whisperlink.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of worker threads. initialize must run before execute, and again after shutDown.
 */
public class TaskExecutor {
    private static final String TAG = "TaskExecutor";

    public static abstract class Task implements Runnable {
        @Override
        public void run() {
            doRun();
        }

        protected abstract void doRun();
    }

    private final String name;
    private ThreadPoolExecutor executor;

    public TaskExecutor(String name) {
        this.name = name;
    }

    public synchronized void initialize(int threads) {
        final AtomicInteger count = new AtomicInteger();
        // A fixed pool of the given size with an unbounded queue, so execute does not reject tasks
        // until shutdown.
        executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    // Daemon threads named name-1, name-2 and so on; they do not keep the JVM
                    // alive.
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
    }

    public synchronized void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Drops the tasks still queued, then queues this one.
     */
    public synchronized void clearQueueAndExecute(Runnable task) {
        // Queued tasks are dropped without running; a task already running is not stopped.
        executor.getQueue().clear();
        executor.execute(task);
    }

    /**
     * Lets running and queued tasks finish for up to the grace period, then interrupts them and
     * waits for the rest of the total time.
     */
    public void shutDown(long gracePeriod, long totalTimeout) {
        ThreadPoolExecutor old;
        synchronized (this) {
            // The pool is read under the lock but awaited outside it, so initialize is not blocked
            // during shutdown.
            old = executor;
        }
        old.shutdown();
        try {
            if (!old.awaitTermination(gracePeriod, TimeUnit.MILLISECONDS)) {
                old.shutdownNow();
                // Waits the remaining time; for example, a total of 5000 with a grace period of
                // 1000 waits 4000 more.
                old.awaitTermination(totalTimeout - gracePeriod, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Log.warning(TAG, "Interrupted shutting down " + name);
            old.shutdownNow();
        }
    }
}
