package com.baidu.mgame.onesdk.certification;

import android.os.Handler;
import android.os.Looper;

/**
 * The one Handler all anti-addiction timers post on, so that stopHandler stops them all.
 */
public class AddictionHandler extends Handler {

    private static AddictionHandler mInstance;

    private AddictionHandler(Looper looper) {
        super(looper);
    }

    public static synchronized AddictionHandler getInstance(Looper looper) {
        // A new looper replaces the instance. stopHandler then no longer reaches callbacks posted
        // on the old one.
        if (mInstance == null || mInstance.getLooper() != looper) {
            mInstance = new AddictionHandler(looper);
        }
        return mInstance;
    }

    public void stopHandler() {
        // A null token removes every pending callback and message.
        removeCallbacksAndMessages(null);
    }
}
