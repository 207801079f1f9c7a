/*
 * Replacement for the Android support library's android.support.v4.app.FragmentTransaction (only
 * the members this project calls). A commit posts the transaction to the main looper; custom
 * animations are not played.
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private static final int OP_ADD = 1;
    private static final int OP_REPLACE = 2;
    private static final int OP_REMOVE = 3;

    private final FragmentManager mManager;
    private final List<Op> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        mOps.add(new Op(OP_REPLACE, fragment, containerViewId, tag));
        return this;
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        return this;
    }

    /** Returns -1: nothing goes on a back stack. */
    public int commitAllowingStateLoss() {
        return commit();
    }

    FragmentTransaction add(Fragment fragment, String tag) {
        mOps.add(new Op(OP_ADD, fragment, 0, tag));
        return this;
    }

    FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Op(OP_REMOVE, fragment, 0, null));
        return this;
    }

    /**
     * The library's commit throws IllegalStateException once the activity has saved its state,
     * which commitAllowingStateLoss allows; this stub checks no state, so both behave the same.
     */
    int commit() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        mManager.enqueue(this);
        return -1;
    }

    void run() {
        for (Op op : mOps) {
            if (op.cmd == OP_REPLACE) {
                // A fragment already in that container is torn down and added again here; the
                // library leaves it in place.
                mManager.removeContainer(op.containerId);
                mManager.addFragment(op.fragment, op.containerId, op.tag);
            } else if (op.cmd == OP_ADD) {
                mManager.addFragment(op.fragment, op.containerId, op.tag);
            } else {
                mManager.removeFragment(op.fragment);
            }
        }
    }

    private static final class Op {
        final int cmd;
        final Fragment fragment;
        final int containerId;
        final String tag;

        Op(int cmd, Fragment fragment, int containerId, String tag) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.containerId = containerId;
            this.tag = tag;
        }
    }
}
