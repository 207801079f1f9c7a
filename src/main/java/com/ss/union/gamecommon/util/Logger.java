package com.ss.union.gamecommon.util;

import android.util.Log;

/**
 * android.util.Log behind one process-wide level; messages below the level are dropped.
 */
public class Logger {

    /**
     * Uses the android.util.Log priorities; INFO by default, so verbose and debug output stay off
     * until setLogLevel lowers it.
     */
    private static int sLevel = Log.INFO;

    /**
     * Takes an android.util.Log priority: Log.VERBOSE enables every method here, while Log.ASSERT
     * silences all of them.
     */
    public static void setLogLevel(int level) {
        sLevel = level;
    }

    /**
     * Lets callers skip building costly debug text that d() would drop anyway.
     */
    public static boolean debug() {
        return sLevel <= Log.DEBUG;
    }

    public static void v(String tag, String msg) {
        if (sLevel <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sLevel <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sLevel <= Log.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (sLevel <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sLevel <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sLevel <= Log.ERROR) {
            Log.e(tag, msg, tr);
        }
    }
}
