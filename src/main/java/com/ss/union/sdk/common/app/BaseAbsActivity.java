package com.ss.union.sdk.common.app;

import android.support.v4.app.FragmentActivity;

import com.ss.union.gamecommon.lifecycle.Callbacks;

/**
 * Activity base: reports resume and pause to the app log hooks and to the registered
 * Callbacks.ActivityLifecycleListener, and knows whether it is on screen.
 */
public abstract class BaseAbsActivity extends FragmentActivity {

    private boolean visible;
    private boolean destroyed;

    protected boolean isAppLogEnabled() {
        return true;
    }

    protected void onAppLogResume() {
    }

    protected void onAppLogPause() {
    }

    /**
     * @return true between onStart and onStop while the activity is neither finishing nor destroyed
     */
    public boolean isViewValid() {
        // isFinishing makes this false right after finish(), before onStop clears visible.
        return visible && !destroyed && !isFinishing();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app log hook runs before the shared listener.
        onAppLogResume();
        // The listener is looked up on every call, so one registered later still gets later
        // resumes and pauses.
        Callbacks.ActivityLifecycleListener listener = Callbacks.getLifecycleListener();
        if (listener != null) {
            listener.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        onAppLogPause();
        Callbacks.ActivityLifecycleListener listener = Callbacks.getLifecycleListener();
        if (listener != null) {
            listener.onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        // Set before super so isViewValid is already false while teardown runs.
        destroyed = true;
        super.onDestroy();
    }
}
