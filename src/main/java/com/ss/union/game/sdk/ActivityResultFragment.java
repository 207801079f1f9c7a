/*
 * Launches an activity for a result from a headless fragment and hands the outcome to the listener
 * registered for that request. startForResult files the listener under the request code read from
 * the intent. onActivityResult takes the listener out of the map before calling it, so each
 * listener fires at most once.
 */
package com.ss.union.game.sdk;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

public class ActivityResultFragment extends Fragment {
    private SparseArray<ActivityResultHelper.ActivityResultListener> results = new SparseArray<>();

    public void startForResult(Intent intent, ActivityResultHelper.ActivityResultListener activityResultListener) {
        // A missing extra gives -1, and a second request with the same code replaces the earlier
        // listener in the map.
        int requestCode = intent.getIntExtra("requestCode", -1);
        Log.e("OnActResultEvent", "startForResult: " + requestCode);
        this.results.put(requestCode, activityResultListener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        ActivityResultHelper.ActivityResultListener activityResultListener = this.results.get(requestCode);
        this.results.remove(requestCode);
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the instance keeps the listener map alive across configuration changes of the
        // host activity.
        setRetainInstance(true);
    }
}
