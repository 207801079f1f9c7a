/*
 * Keeps prioritized tasks in two PriorityBlockingQueues and runs dispatchers over them. add sends
 * cancelable tasks to the local queue and every other task to the main queue. start builds one
 * local dispatcher, given both queues, plus a fixed number of network dispatchers sharing the main
 * queue. The queues are never cleared, so tasks added while stopped wait for the next start.
 */
package com.ss.union.gamecommon.util;

import com.ss.union.gamecommon.PriorityTask;

import java.util.concurrent.PriorityBlockingQueue;

public class ApiQueue {

    /**
     * 默认的工作线程池个数
     */
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    /**
     * Read only for the warning in add, and written only under the instance lock.
     */
    private volatile boolean mStarted = false;

    /**
     * 短暂停留的请求队列
     */
    private final PriorityBlockingQueue<PriorityTask> mLocalQueue =
            new PriorityBlockingQueue<>();

    /**
     * the queue of request.
     */
    private final PriorityBlockingQueue<PriorityTask> mQueue =
            new PriorityBlockingQueue<>();

    /**
     * The network dispatchers.
     */
    private ApiDispatcher[] mDispatchers;

    /**
     * Local dispatchers.
     */
    private ApiLocalDispatcher mLocalDispatcher;

    public ApiQueue() {
        this(DEFAULT_NETWORK_THREAD_POOL_SIZE);
    }

    public ApiQueue(int threadPoolSize) {
        // The size fixes how many network dispatchers start runs: 0 gives none, and a negative
        // size throws NegativeArraySizeException.
        mDispatchers = new ApiDispatcher[threadPoolSize];
    }

    public synchronized void add(PriorityTask request) {
        if (request != null) {
            if (request.isCancelable()) {
                mLocalQueue.add(request);
            } else {
                mQueue.add(request);
            }
            // The task is still queued when not started and waits there until start is called.
            if (!mStarted) {
                Logger.w("ApiQueue", "ApiQueue not started " + request.getName());
            }
        }
    }

    public synchronized void start() {

        // Stopping first keeps a repeated start from leaving the old dispatchers running beside
        // the new ones.
        stop();  // Make sure any currently running dispatchers are stopped.

        mLocalDispatcher = new ApiLocalDispatcher(mLocalQueue, mQueue);
        mLocalDispatcher.start();

        // Create network dispatchers (and corresponding threads) up to the pool size.
        for (int i = 0; i < mDispatchers.length; i++) {
            ApiDispatcher networkDispatcher = new ApiDispatcher(mQueue);
            mDispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
        mStarted = true;
    }

    /**
     * Stops the local and network dispatchers.
     */
    public synchronized void stop() {

        mStarted = false;

        if (mLocalDispatcher != null) {
            mLocalDispatcher.quit();
        }

        for (int i = 0; i < mDispatchers.length; i++) {
            if (mDispatchers[i] != null) {
                mDispatchers[i].quit();
                // Clearing the slot keeps a later stop from calling quit on the same dispatcher
                // again.
                mDispatchers[i] = null;
            }
        }
    }
}
