/*
 * Forwards debug and error logs to android.util.Log; the throwable-only error overload logs an
 * empty message.
 */
package com.zenmevik.library.log;

import android.util.Log;

/**
 * 日志工具类，输出到android.util.Log
 */
public class ZLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, Throwable e) {
        e(tag, "", e);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
