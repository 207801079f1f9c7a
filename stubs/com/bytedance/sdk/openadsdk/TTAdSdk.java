/*
 * Stand-in for the ad SDK (the ad service is not available here): init keeps the configuration
 * and no ads are ever shown.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public final class TTAdSdk {
    private static TTAdConfig config;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        Log.i("TTAdSdk", "ad service not available here; no ads are shown");
    }
}
