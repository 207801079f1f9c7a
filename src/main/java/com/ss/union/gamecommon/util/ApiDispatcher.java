package com.ss.union.gamecommon.util;

import com.ss.union.gamecommon.PriorityTask;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Worker thread of ApiQueue: takes tasks from the network queue, highest priority first, and
 * runs those not cancelled.
 */
class ApiDispatcher extends Thread {

    private final PriorityBlockingQueue<PriorityTask> mQueue;
    private volatile boolean mQuit = false;

    ApiDispatcher(PriorityBlockingQueue<PriorityTask> queue) {
        super("ApiDispatcher");
        mQueue = queue;
    }

    /**
     * Ends the thread; a task already running finishes first.
     */
    void quit() {
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {
        // Background priority keeps network work from competing with the main thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            PriorityTask task;
            try {
                task = mQueue.take();
            } catch (InterruptedException e) {
                // An interrupt without quit is ignored and the wait resumes.
                if (mQuit) {
                    return;
                }
                continue;
            }
            // Only a task cancelled while it waited is skipped; cancelling a running task does not
            // stop it.
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.run();
            } catch (Throwable t) {
                Logger.e("ApiDispatcher", "task " + task.getName() + " failed", t);
            }
        }
    }
}
