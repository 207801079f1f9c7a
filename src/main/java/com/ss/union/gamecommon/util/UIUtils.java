package com.ss.union.gamecommon.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short toasts and dp conversion for the SDK screens.
 */
public class UIUtils {

    private static Handler sMainHandler;

    private UIUtils() {
    }

    /**
     * Nothing is shown for a null context or empty text. Calls from other threads are posted to
     * the main thread.
     */
    public static void displayToast(final Context context, final String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // A Toast needs a Looper thread, so calls from other threads are posted to the main thread
        // instead of showing the toast directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * A resource id of 0 (a name ResourcesId did not find) shows nothing.
     */
    public static void displayToast(Context context, int resId) {
        if (context == null || resId == 0) {
            return;
        }
        displayToast(context, context.getString(resId));
    }

    public static float dip2Px(Context context, float dp) {
        // Not rounded: 16 dp at density 2.0 gives 32.0, and at 1.5 gives 24.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Synchronized so that concurrent first calls create only one handler.
     */
    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
