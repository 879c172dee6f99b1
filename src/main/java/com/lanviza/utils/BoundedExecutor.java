package com.lanviza.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks in the order given on at most maxThreads background threads, which end when idle.
 */
public class BoundedExecutor {

    private final ThreadPoolExecutor executor;

    public BoundedExecutor(int maxThreads) {
        executor = new ThreadPoolExecutor(maxThreads, maxThreads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "lanviza-bounded-executor");
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Drops the tasks not started yet. A running task finishes.
     */
    public void clear() {
        executor.getQueue().clear();
    }
}
