/*
 * Lazily creates one process-wide HandlerThread named "ht" and a Handler on its Looper, using
 * double-checked locking on the class.
 */
package com.zenmevik.library.general.thread;

import android.os.Handler;
import android.os.HandlerThread;

public class GlobalWorkerHandler {

    private static final String TAG = "GlobalWorkerHandler";

    private static volatile Handler sWorkerHandler;

    public static Handler getWorkerHandler() {
        // The unlocked first check skips the lock once the Handler exists; the second check stops
        // two racing callers from each starting a thread.
        if (null == sWorkerHandler) {
            synchronized (GlobalWorkerHandler.class) {
                if (null == sWorkerHandler) {
                    HandlerThread handlerThread = new HandlerThread("ht");
                    handlerThread.start();
                    sWorkerHandler = new Handler(handlerThread.getLooper());
                }
            }
        }
        return sWorkerHandler;
    }
}
