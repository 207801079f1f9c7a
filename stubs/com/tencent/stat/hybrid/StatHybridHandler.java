/*
 * Stand-in for the Tencent MTA analytics SDK's web-page bridge (not available here): init has
 * nothing to set up.
 */
package com.tencent.stat.hybrid;

import android.content.Context;

public final class StatHybridHandler {
    private StatHybridHandler() {
    }

    public static void init(Context context) {
    }
}
