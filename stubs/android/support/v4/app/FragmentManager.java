/*
 * Replacement for the Android support library's android.support.v4.app.FragmentManager (only
 * the members this project calls). Transactions run posted on the main looper. A fragment being
 * added goes onAttach, onCreate, onCreateView (view added to its container), onViewCreated,
 * onActivityCreated, onViewStateRestored, then onStart/onResume as far as its activity is. Nothing
 * is ever put on a back stack.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private static final int CREATED = 1;
    private static final int STARTED = 2;
    private static final int RESUMED = 3;
    private static final int DESTROYED = 4;

    private final FragmentActivity mHost;
    private final List<Fragment> mAdded = new ArrayList<>();
    private boolean mEverAdded;
    private int mState = CREATED;

    FragmentManager(FragmentActivity host) {
        mHost = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment fragment = mAdded.get(i);
            if (tag.equals(fragment.mTag)) {
                return fragment;
            }
        }
        return null;
    }

    /** The added fragments, in the order added; null until a fragment has ever been added. */
    public List<Fragment> getFragments() {
        if (!mEverAdded) {
            return null;
        }
        return new ArrayList<>(mAdded);
    }

    /** Always 0: transactions are never added to a back stack. */
    public int getBackStackEntryCount() {
        return 0;
    }

    /** Nothing to pop: transactions are never added to a back stack. */
    public void popBackStack() {
    }

    void enqueue(final FragmentTransaction transaction) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mState != DESTROYED) {
                    transaction.run();
                }
            }
        });
    }

    void addFragment(Fragment fragment, int containerId, String tag) {
        // Adding a fragment that is already added is silently ignored here; the library throws
        // IllegalStateException instead.
        if (fragment.mAdded) {
            return;
        }
        ViewGroup container = null;
        if (containerId != 0) {
            View found = mHost.findViewById(containerId);
            if (!(found instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(containerId) + " for fragment " + fragment);
            }
            container = (ViewGroup) found;
        }
        fragment.mActivity = mHost;
        fragment.mFragmentManager = this;
        fragment.mContainerId = containerId;
        fragment.mTag = tag;
        fragment.mAdded = true;
        mAdded.add(fragment);
        mEverAdded = true;

        fragment.onAttach(mHost);
        fragment.onCreate(null);
        View view = fragment.onCreateView(mHost.getLayoutInflater(), container, null);
        fragment.mView = view;
        if (view != null) {
            if (container != null) {
                container.addView(view);
            }
            fragment.onViewCreated(view, null);
        }
        fragment.onActivityCreated(null);
        fragment.onViewStateRestored(null);
        if (mState >= STARTED) {
            fragment.mStarted = true;
            fragment.onStart();
        }
        if (mState >= RESUMED) {
            fragment.mResumed = true;
            fragment.onResume();
        }
    }

    void removeFragment(Fragment fragment) {
        if (!mAdded.remove(fragment)) {
            return;
        }
        if (fragment.mResumed) {
            fragment.mResumed = false;
            fragment.onPause();
        }
        if (fragment.mStarted) {
            fragment.mStarted = false;
            fragment.onStop();
        }
        View view = fragment.mView;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        fragment.onDestroyView();
        fragment.mView = null;
        fragment.onDestroy();
        fragment.mAdded = false;
        fragment.mActivity = null;
        fragment.mFragmentManager = null;
    }

    /** Removes every fragment in the container, as a replace does before adding. */
    void removeContainer(int containerId) {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            if (fragment.mContainerId == containerId) {
                removeFragment(fragment);
            }
        }
    }

    void dispatchStart() {
        mState = STARTED;
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            if (!fragment.mStarted) {
                fragment.mStarted = true;
                fragment.onStart();
            }
        }
    }

    void dispatchResume() {
        mState = RESUMED;
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            if (!fragment.mResumed) {
                fragment.mResumed = true;
                fragment.onResume();
            }
        }
    }

    void dispatchPause() {
        mState = STARTED;
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            if (fragment.mResumed) {
                fragment.mResumed = false;
                fragment.onPause();
            }
        }
    }

    void dispatchStop() {
        mState = CREATED;
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            if (fragment.mStarted) {
                fragment.mStarted = false;
                fragment.onStop();
            }
        }
    }

    void dispatchSaveInstanceState(Bundle outState) {
        for (Fragment fragment : mAdded) {
            Bundle state = new Bundle();
            fragment.onSaveInstanceState(state);
            // Each fragment's bundle is stored under its tag, so fragments with the same or a null
            // tag overwrite one another; unlike the library, these bundles are never handed back
            // to any fragment.
            outState.putBundle("android:support:fragment:" + fragment.mTag, state);
        }
    }

    void dispatchDestroy() {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            removeFragment(fragment);
        }
        mState = DESTROYED;
    }
}
