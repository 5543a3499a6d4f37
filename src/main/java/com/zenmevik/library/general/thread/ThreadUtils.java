/*
 * Holds four process-wide executors, each handed out through a Singleton whose create() builds the
 * pool, plus a helper that logs every live thread. The executors are independent: a single-thread
 * executor for ordered work, a fixed pool of two, a cached pool with no fixed size and a
 * one-thread scheduled pool. Nothing here shuts them down.
 */
package com.zenmevik.library.general.thread;

import com.zenmevik.library.general.Singleton;
import com.zenmevik.library.log.ZLog;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadUtils {
    private static final String TAG = "ThreadUtils";

    private static Singleton<ExecutorService> sSingleThreadExecutorService =
            new Singleton<ExecutorService>() {
                @Override
                protected ExecutorService create() {
                    // Tasks submitted here run one at a time in submission order.
                    return Executors.newSingleThreadExecutor();
                }
            };

    public static ExecutorService getSingleThreadExecutorService() {
        return sSingleThreadExecutorService.get();
    }

    private static Singleton<ExecutorService> sExecutorService =
            new Singleton<ExecutorService>() {
                @Override
                protected ExecutorService create() {
                    // At most two tasks run at once; further ones wait in the executor's queue.
                    return Executors.newFixedThreadPool(2);
                }
            };

    public static ExecutorService getExecutorService() {
        return sExecutorService.get();
    }

    private static Singleton<ExecutorService> sCachedExecutorService =
            new Singleton<ExecutorService>() {
                @Override
                protected ExecutorService create() {
                    // Creates threads as needed and reuses idle ones, so the thread count has no
                    // fixed cap.
                    return Executors.newCachedThreadPool();
                }
            };

    public static ExecutorService getCachedExecutorService(){
        return sCachedExecutorService.get();
    }

    private static Singleton<ScheduledExecutorService> sScheduledExecutorService =
            new Singleton<ScheduledExecutorService>() {
                @Override
                protected ScheduledExecutorService create() {
                    // One core thread, so scheduled tasks whose times overlap run in sequence.
                    return Executors.newScheduledThreadPool(1);
                }
            };

    public static ScheduledExecutorService getScheduledExecutorService(){
        return sScheduledExecutorService.get();
    }

    public static void printThread() {
        // Takes a snapshot of all live threads; the count is logged first, then each thread's id,
        // name and state.
        Set<Thread> set = Thread.getAllStackTraces().keySet();
        ZLog.d(TAG,"thread count: " + set.size());
        for (Thread t : set) {
            ZLog.d(TAG,"thread id: " + t.getId() + " " + t.getName() + " " + t
                    .getState()) ;
        }
    }
}
