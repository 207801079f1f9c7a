/*
 * Fragment base that tracks lifecycle state in three flags and forwards resume, pause, stop and
 * destroy to listeners kept in a WeakContainer. onCreate resets all three flags. onResume sets
 * resumed and onStop clears it, so isActive holds between those two calls. onViewCreated and
 * onDestroyView bracket isViewReady. onDestroy notifies the listeners and then empties the
 * container, so no listener hears anything afterwards.
 */
package com.ss.union.gamecommon.lifecycle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ss.union.gamecommon.util.WeakContainer;

public abstract class BaseFragment extends Fragment {
    protected boolean resumed;
    protected boolean viewCreated;
    protected boolean destroyed;

    private WeakContainer<FragmentLifecycleListener> listeners = new WeakContainer<>();

    /**
     * resumed is cleared in onStop rather than onPause, so a paused fragment still reports active
     * until it stops.
     */
    public boolean isActive() {
        return resumed;
    }

    public boolean isViewReady() {
        return viewCreated;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = false;
        viewCreated = false;
        destroyed = false;
    }

    public void onStop() {
        super.onStop();
        resumed = false;
        if (!listeners.isEmpty()) {
            for (FragmentLifecycleListener lifecycleListener : listeners) {
                // Each entry from the container is checked for null before it is called.
                if (lifecycleListener != null) {
                    lifecycleListener.onStop();
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
        if (!listeners.isEmpty()) {
            for (FragmentLifecycleListener lifecycleListener : listeners) {
                if (lifecycleListener != null) {
                    lifecycleListener.onPause();
                }
            }
        }
    }

    public void onResume() {
        super.onResume();
        resumed = true;
        if (!listeners.isEmpty()) {
            for (FragmentLifecycleListener lifecycleListener : listeners) {
                if (lifecycleListener != null) {
                    lifecycleListener.onResume();
                }
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Writes a marker flag into the saved state before the superclass saves it, and skips
            // this when outState is null.
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }

        super.onSaveInstanceState(outState);
    }

    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    public void onDestroy() {
        super.onDestroy();
        // viewCreated is cleared here as well, so isViewReady is false after destroy even if
        // onDestroyView did not run first.
        viewCreated = false;
        destroyed = true;
        if (!listeners.isEmpty()) {
            for (FragmentLifecycleListener lifecycleListener : listeners) {
                if (lifecycleListener != null) {
                    lifecycleListener.onDestroy();
                }
            }

            // The listeners are cleared only after they have all been notified, and only when the
            // container was not empty.
            listeners.clear();
        }
    }
}
