/*
 * Holds the process-wide context, activity lifecycle and activity result listeners in static
 * fields, one slot each. A setter or register call replaces whatever the slot held before.
 * register can fill several slots at once when one object implements more than one interface. The
 * result listener has no setter, so register is its only entry point.
 */
package com.ss.union.gamecommon.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Callbacks {

    private static ContextListener contextListener = null;

    private static ActivityLifecycleListener lifecycleListener = null;

    private static ActivityResultListener activityResultListener = null;

    public static ContextListener getContextListener() {
        return contextListener;
    }

    public static void setLifecycleListener(ActivityLifecycleListener listener) {
        lifecycleListener = listener;
    }

    public static void setContextListener(ContextListener listener) {
        contextListener = listener;
    }

    public static ActivityLifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    public static ActivityResultListener getActivityResultListener() {
        return activityResultListener;
    }

    /**
     * Puts the object into every slot whose listener interface it implements.
     */
    public static void register(Object listener) {
        // The three checks are independent, not else-if, so one object can fill all three slots.
        // An object implementing none of the interfaces, or null, fails every instanceof test and
        // leaves all slots unchanged.
        if (listener instanceof ContextListener) {
            contextListener = (ContextListener) listener;
        }
        if (listener instanceof ActivityLifecycleListener) {
            lifecycleListener = (ActivityLifecycleListener) listener;
        }
        if (listener instanceof ActivityResultListener) {
            activityResultListener = (ActivityResultListener) listener;
        }
    }



    public interface ContextListener {
        void onContextReady(Context context);
    }

    /**
     * Activity::onResume 或 Activity::onPause 时触发
     */
    public interface ActivityLifecycleListener {
        void onResume(Activity activity);
        void onPause(Activity activity);
    }

    public interface ActivityResultListener {
        boolean onActivityResult(final Activity activity, final int requestCode,
                                          final int resultCode, final Intent data);
    }
}
