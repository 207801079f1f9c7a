/*
 * Callbacks that BaseFragment forwards from its own onResume, onPause, onStop and onDestroy.
 */
package com.ss.union.gamecommon.lifecycle;

public interface FragmentLifecycleListener {
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
}
