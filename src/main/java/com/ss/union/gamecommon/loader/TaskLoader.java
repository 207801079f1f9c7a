package com.ss.union.gamecommon.loader;

import android.os.Handler;
import android.os.Looper;

import com.ss.union.gamecommon.util.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Runs load jobs on a few background threads and hands each result to the main thread. A key
 * queued again replaces its waiting job; the newest job runs first and the oldest are dropped
 * when the queue is full.
 */
public class TaskLoader<K, T, P, E, R> {

    private static final String TAG = "TaskLoader";

    /**
     * doLoad runs on a loader thread; onLoadDone runs on the main thread with its result.
     */
    public interface Worker<K, T, P, E, R> {
        R doLoad(K key, T param, P extra);

        void onLoadDone(K key, T param, P extra, E extraParams, R result);
    }

    private class Task {
        final K key;
        final T param;
        final P extra;
        final E extraParams;

        Task(K key, T param, P extra, E extraParams) {
            this.key = key;
            this.param = param;
            this.extra = extra;
            this.extraParams = extraParams;
        }
    }

    private final int mMaxQueue;
    private final Worker<K, T, P, E, R> mWorker;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mLock = new Object();
    private final LinkedList<Task> mQueue = new LinkedList<>();
    private final Set<K> mRunning = new HashSet<>();
    private boolean mPaused = false;
    private volatile boolean mStopped = false;

    public TaskLoader(int maxQueue, int threads, Worker<K, T, P, E, R> worker) {
        // A size or thread count of zero or less becomes 1.
        mMaxQueue = maxQueue > 0 ? maxQueue : 1;
        mWorker = worker;
        int count = threads > 0 ? threads : 1;
        for (int i = 0; i < count; i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runLoop();
                }
            }, TAG + "-" + i);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * A key that is already loading is not queued again; its result is still on the way.
     */
    public void loadData(K key, T param, P extra, E extraParams) {
        synchronized (mLock) {
            // A running key is ignored, not replaced, so its result still carries the older param.
            if (mStopped || mRunning.contains(key)) {
                return;
            }
            // A waiting job with the same key is removed, so only the newest params load.
            Iterator<Task> it = mQueue.iterator();
            while (it.hasNext()) {
                if (it.next().key.equals(key)) {
                    it.remove();
                }
            }
            mQueue.addLast(new Task(key, param, extra, extraParams));
            // The oldest jobs are dropped from the head. With maxQueue 2, queuing A, B and C drops
            // A.
            while (mQueue.size() > mMaxQueue) {
                mQueue.removeFirst();
            }
            mLock.notifyAll();
        }
    }

    /**
     * Waiting jobs stay queued until resume; jobs already running finish.
     */
    public void pause() {
        synchronized (mLock) {
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (mLock) {
            mPaused = false;
            mLock.notifyAll();
        }
    }

    /**
     * Drops the waiting jobs and ends the threads; results of running jobs are not delivered.
     */
    public void stop() {
        synchronized (mLock) {
            mStopped = true;
            mQueue.clear();
            mLock.notifyAll();
        }
    }

    private void runLoop() {
        while (true) {
            final Task task;
            synchronized (mLock) {
                // While paused, idle threads keep waiting even when jobs are queued.
                while (!mStopped && (mPaused || mQueue.isEmpty())) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends only this thread; the others keep running.
                        return;
                    }
                }
                if (mStopped) {
                    return;
                }
                // Taken from the tail, so the newest job runs first.
                task = mQueue.removeLast();
                // While a key is in mRunning, loadData ignores it.
                mRunning.add(task.key);
            }
            R result = null;
            try {
                // A failing load is logged and delivers a null result to onLoadDone.
                result = mWorker.doLoad(task.key, task.param, task.extra);
            } catch (Throwable t) {
                Logger.w(TAG, "load exception: " + t);
            }
            synchronized (mLock) {
                // Cleared before posting, so the key can be queued again before onLoadDone runs.
                mRunning.remove(task.key);
                if (mStopped) {
                    return;
                }
            }
            final R finalResult = result;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because stop may be called after the post.
                    if (!mStopped) {
                        mWorker.onLoadDone(task.key, task.param, task.extra, task.extraParams, finalResult);
                    }
                }
            });
        }
    }
}
