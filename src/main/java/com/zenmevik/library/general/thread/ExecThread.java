/*
 * Runs delayed tasks one after another on a single-thread scheduled executor. The executor is
 * created on the first schedule and shut down once every scheduled task has finished. counter
 * holds the number of tasks scheduled but not yet finished: each call raises it and each finishing
 * task lowers it. The task that brings it to zero shuts the executor down and clears it, so the
 * next call creates a new one. join() stops whatever executor exists, clears it and the count
 * so the next call creates a new one, and waits for it.
 */
package com.zenmevik.library.general.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple wrapper of {@link ScheduledExecutorService} for lifecycle management which includes
 * starting new threads and stopping threads.
 */
public class ExecThread {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    /**
     * Names threads ExecThread-0, ExecThread-1 and so on across all instances.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread tr = new Thread(runnable);
            tr.setName("ExecThread-" + SEQUENCE.getAndIncrement());
            return tr;
        }
    };

    /**
     * Stops all tasks and waits up to the timeout for termination. Blocks the calling thread.
     */
    public void join(long timeoutInMillis) {
        ScheduledExecutorService myService;
        synchronized (ExecThread.class) {
            // Copies the reference under the lock so the blocking wait below runs without holding
            // it; tasks it cancels never run, so the count starts again.
            myService = service;
            service = null;
            counter = 0;
        }
        if (myService != null) {
            try {
                myService.shutdownNow();
                myService.awaitTermination(timeoutInMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        }
    }

    private int counter = 0;
    // Guarded by ExecThread.class instead of volatile to keep counter and service in sync.
    private ScheduledExecutorService service;

    /**
     * Schedules a task in a thread. All the scheduled tasks are executed successively.
     */
    public ScheduledFuture<?> scheduleTask(final Runnable task, long delayInMillis) {
        final ScheduledExecutorService executor;
        synchronized (ExecThread.class) {
            // Counted before scheduling, so a task finishing in the meantime cannot drop the count
            // to zero and shut the executor this task is about to use.
            counter++;
            if (service == null) {
                service = Executors.newScheduledThreadPool(1, THREAD_FACTORY);
            }
            executor = service;
        }
        return executor.schedule(new Runnable() {

            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (ExecThread.class) {
                        // Only the last outstanding task shuts the executor down; shutdown() lets
                        // work already running finish. A task of an executor that join() stopped
                        // no longer counts.
                        if (service == executor && --counter == 0) {
                            service.shutdown();
                            service = null;
                        }
                    }
                }
            }

        }, delayInMillis, TimeUnit.MILLISECONDS);
    }
}
