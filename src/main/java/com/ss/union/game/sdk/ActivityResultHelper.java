package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

/**
 * Starts an activity for a result through a headless ActivityResultFragment added to the given
 * activity, so the result comes back to the listener instead of the host activity.
 */
public class ActivityResultHelper {
    private static final String FRAGMENT_TAG = "ss_game_activity_result_fragment";
    private ActivityResultFragment fragment;

    public ActivityResultHelper(Activity activity) {
        this.fragment = findOrAddFragment(activity);
    }

    /**
     * Reuses a fragment already added under FRAGMENT_TAG, so several helpers on one activity share
     * a single fragment.
     */
    private ActivityResultFragment findOrAddFragment(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        ActivityResultFragment resultFragment = (ActivityResultFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (resultFragment == null) {
            resultFragment = new ActivityResultFragment();
            // Allowing state loss lets the add go through even after the activity saved its state.
            fragmentManager.beginTransaction().add(resultFragment, FRAGMENT_TAG).commitAllowingStateLoss();
            // Attaches the fragment now, so requestActivityResult may be called right after
            // construction.
            fragmentManager.executePendingTransactions();
        }
        return resultFragment;
    }

    /**
     * The request code is taken from the intent's "requestCode" extra.
     */
    public void requestActivityResult(Intent intent, ActivityResultListener listener) {
        fragment.startForResult(intent, listener);
    }

    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }
}
