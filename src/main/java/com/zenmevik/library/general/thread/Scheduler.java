/*
 * Static entry points that send background work to a shared ExecThread, whose single thread runs
 * delayed tasks in turn, and UI work to a Handler on the main Looper.
 */
package com.zenmevik.library.general.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledFuture;

/**
 * Scheduler executes the action on the UI thread or on a background thread.
 */
public class Scheduler {

    private static final ExecThread service = new ExecThread();
    private static final Handler h = new Handler(Looper.getMainLooper());

    public static ScheduledFuture<?> dispatchDelayAsync(final Runnable r, long delayInMillis) {
        // The returned future can cancel the task before it runs.
        return service.scheduleTask(r, delayInMillis);
    }

    public static void dispatchUI(final Runnable r) {
        h.post(r);
    }

    public static void dispatchUI(final Runnable r, long delayInMillis) {
        h.postDelayed(r, delayInMillis);
    }
}
