/*
 * Stand-in for the Tencent MTA analytics SDK (the analytics service is not available here):
 * remembers what it is given and sends nothing. Every member tolerates a null context.
 */
package com.tencent.stat;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class StatService {
    private static Context context;
    private static boolean lifecycleCallbacksRegistered;
    private static String appKey;
    private static boolean started;

    private StatService() {
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
        lifecycleCallbacksRegistered = application != null;
    }

    /** Throws only for a missing app key. */
    public static boolean startStatService(Context ctx, String key, String sdkVersion) throws MtaSDkException {
        if (key == null || key.trim().length() == 0) {
            throw new MtaSDkException("appkey is empty");
        }
        appKey = key;
        started = true;
        Log.i("MTA", "analytics service not available here; nothing is reported (sdk " + sdkVersion + ")");
        // Returns true and starts nothing, unlike the SDK, which begins reporting.
        return true;
    }
}
