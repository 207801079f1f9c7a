/*
 * Runs as one thread that blocks on the local queue and forwards each task not yet cancelled to
 * the network queue. Tasks cancelled later are left to the network-side dispatcher to skip.
 */
package com.ss.union.gamecommon.util;

import com.ss.union.gamecommon.PriorityTask;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Moves cancelable tasks from ApiQueue's local queue to the network queue, dropping those
 * cancelled while they waited.
 */
class ApiLocalDispatcher extends Thread {

    private final PriorityBlockingQueue<PriorityTask> mLocalQueue;
    private final PriorityBlockingQueue<PriorityTask> mNetworkQueue;
    private volatile boolean mQuit = false;

    ApiLocalDispatcher(PriorityBlockingQueue<PriorityTask> localQueue, PriorityBlockingQueue<PriorityTask> networkQueue) {
        super("ApiLocalDispatcher");
        mLocalQueue = localQueue;
        mNetworkQueue = networkQueue;
    }

    void quit() {
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {
        while (true) {
            PriorityTask task;
            try {
                // Blocks until a task is available; quit interrupts this wait.
                task = mLocalQueue.take();
            } catch (InterruptedException e) {
                // An interrupt without quit is ignored and the thread keeps waiting.
                if (mQuit) {
                    return;
                }
                continue;
            }
            // Cancellation is only checked at the moment of transfer.
            if (task.isCancelled()) {
                continue;
            }
            // PriorityBlockingQueue is unbounded, so this add never blocks the dispatcher.
            mNetworkQueue.add(task);
        }
    }
}
