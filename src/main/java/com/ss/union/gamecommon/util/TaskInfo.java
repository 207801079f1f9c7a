package com.ss.union.gamecommon.util;

/**
 * Cancel flag shared between the owner of a download and the thread running it.
 */
public class TaskInfo {

    /**
     * volatile, so a cancel set on another thread is seen by the download loop without locking.
     */
    private volatile boolean mCanceled = false;

    public void setCanceled() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
