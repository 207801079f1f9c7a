/*
 * Stand-in for the Tencent MTA crash reporter (not available here): crash notification callback.
 */
package com.tencent.stat;

public interface StatCrashCallback {
    void onJniNativeCrash(String tombstoneMsg);

    void onJavaCrash(Thread thread, Throwable throwable);
}
