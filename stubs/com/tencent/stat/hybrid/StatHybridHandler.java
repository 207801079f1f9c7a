/*
 * Stand-in for the Tencent MTA analytics SDK's web-page bridge (not available here): init only
 * records that it was called.
 */
package com.tencent.stat.hybrid;

import android.content.Context;

public final class StatHybridHandler {
    private static boolean initialized;

    private StatHybridHandler() {
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
