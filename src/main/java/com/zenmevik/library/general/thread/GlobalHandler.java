/*
 * Static helpers that hand Runnables to the main thread's Looper or to the shared worker thread
 * from GlobalWorkerHandler, running them inline when the caller is already on the matching kind of
 * thread.
 */
package com.zenmevik.library.general.thread;

import android.os.Handler;
import android.os.Looper;

public class GlobalHandler {

    private static final String TAG = "GlobalHandler";

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post2UI(Runnable r) {
        mainHandler.post(r);
    }

    public static void postDelayed2UI(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    public static void runOrPost2UI(Runnable r) {
        // Comparing Loopers tells whether the caller is the main thread; off it, the Runnable is
        // queued instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static void runOrPost2Thread(Runnable r) {
        // The reverse check: any thread other than main runs the task inline, and only the main
        // thread hands it to the worker.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            post2Thread(r);
        } else {
            r.run();
        }
    }

    public static void post2Thread(Runnable r) {
        GlobalWorkerHandler.getWorkerHandler().post(r);
    }
}
