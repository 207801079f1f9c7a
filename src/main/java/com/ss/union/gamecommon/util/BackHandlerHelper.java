package com.ss.union.gamecommon.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Offers a back press to the activity's fragments, newest first, before the activity handles it.
 */
public class BackHandlerHelper {

    /**
     * Implemented by fragments that want the back press; true means it was consumed.
     */
    public interface FragmentBackHandler {
        boolean onBackPressed();
    }

    private BackHandlerHelper() {
    }

    /**
     * True when one of the fragments consumed the press.
     */
    public static boolean handleBackPress(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }
        // Only fragments of this manager are asked; child fragments are not visited.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // getFragments() is null until the first fragment has been added.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) {
            return false;
        }
        // Fragments are asked newest first, and the first to consume the press stops the loop.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // The list can hold null entries; instanceof is false for them, so they are skipped.
            if (fragment instanceof FragmentBackHandler && ((FragmentBackHandler) fragment).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
