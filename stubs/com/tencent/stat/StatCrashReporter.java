/*
 * Stand-in for the Tencent MTA crash reporter (not available here): stores its switches and
 * callbacks. No uncaught-exception handler is installed, so the callbacks are never called.
 */
package com.tencent.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class StatCrashReporter {
    private static StatCrashReporter instance;

    private boolean javaCrashHandlerStatus;
    private boolean jniNativeCrashStatus;
    private final List<StatCrashCallback> callbacks = new ArrayList<>();

    private StatCrashReporter() {
    }

    public static synchronized StatCrashReporter getStatCrashReporter(Context context) {
        if (instance == null) {
            instance = new StatCrashReporter();
        }
        return instance;
    }

    public void setJavaCrashHandlerStatus(boolean status) {
        javaCrashHandlerStatus = status;
    }

    public void setJniNativeCrashStatus(boolean status) {
        jniNativeCrashStatus = status;
    }

    public synchronized void addCrashCallback(StatCrashCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }
}
