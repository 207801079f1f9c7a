/*
 * Replacement for the Android support library's android.support.v4.app.FragmentActivity (only
 * the members this project calls): hosts a FragmentManager, drives its fragments through the
 * activity lifecycle and routes results of Fragment.startActivityForResult back to the fragment.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this);
    private final SparseArray<Fragment> mResultFragments = new SparseArray<>();

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode != -1) {
            mResultFragments.put(requestCode, fragment);
        }
        // The library packs the fragment's index into the code's upper 16 bits and rejects wider
        // codes; here the code passes unchanged, so the activity's own onActivityResult sees the
        // fragment's plain code.
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = mResultFragments.get(requestCode);
        mResultFragments.remove(requestCode);
        if (fragment != null && fragment.mActivity == this) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatchStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatchResume();
    }

    @Override
    protected void onPause() {
        mFragments.dispatchPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFragments.dispatchSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        mFragments.dispatchStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mFragments.dispatchDestroy();
        mResultFragments.clear();
        super.onDestroy();
    }
}
