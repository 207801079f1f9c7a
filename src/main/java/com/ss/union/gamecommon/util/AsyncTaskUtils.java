package com.ss.union.gamecommon.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Convenience functions to perform {@link AsyncTask} operations in a Honeycomb-safe way. Some
 * methods may be absent from the {@link AsyncTask} class depending on the Android version, so these
 * method are provided to bridge the differences.
 */
public class AsyncTaskUtils {
    /**
     * The implementation is picked once, when the class loads, from the running SDK level, and
     * stays the same for the life of the process.
     */
    static BaseImpl IMPL;
    static {
        final int apiVersion = android.os.Build.VERSION.SDK_INT;
        // Level 11 is Honeycomb, the first level where executeOnExecutor exists. Older devices get
        // only the plain execute path.
        if (apiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new HoneyCombImpl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    /**
     * Class holding all the API specific implementation for Android versions.
     */
    private static class BaseImpl {
        /**
         * For API levels 10 and below, only the default
         * {@link AsyncTask#execute(Object...)} can be called.
         */
        @SuppressWarnings("unchecked")
        public <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
            try {
                // Every Throwable is swallowed, including the exception execute throws when a task
                // is run twice, so callers never learn that a task did not start.
                task.execute(params);
            } catch (Throwable e) {
                // Any failure to start the task is ignored.
            }
        }
    }

    /**
     * Class holding all the API specific implementation for Android versions.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class HoneyCombImpl extends BaseImpl {
        /**
         * For API level 11 and above, {@link AsyncTask#execute(Object...)} starts a single thread,
         * so we provide access to the
         * {@link AsyncTask#executeOnExecutor(java.util.concurrent.Executor, Object...)} so tasks are queued on a pool
         * instead.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
            try {
                // The shared pool lets independent tasks run in parallel instead of waiting behind
                // one another.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } catch (Throwable e) {
                // Any failure to start the task is ignored.
            }
        }
    }

    /**
     * Execute the specified task. For API version 11 and above, the task will be executed on the
     * {@link AsyncTask#THREAD_POOL_EXECUTOR} Executor.
     * 
     * @param task Task to execute.
     * @param params Arguments to pass to the task when executing.
     */
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        IMPL.executeAsyncTask(task, params);
    }

}
