/*
 * Runs a looper thread that checks every 15 seconds whether the app is in the foreground and
 * records each check through GamePeriodManager. Activity start and stop callbacks keep a count of
 * visible activities. The first start queues an immediate foreground message, the last stop queues
 * an immediate check, and each check queues the next one. After an hour in the background, or on
 * an uncaught exception, stopRecorder quits the looper and drops the singleton. The static handler
 * exists only once run has begun, and any scheduling before that is skipped.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.WeakHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayTimeRecorder extends Thread implements WeakHandler.IHandler {
    private static WeakHandler handler;
    private static PlayTimeRecorder instance;
    /**
     * Counts started but not yet stopped activities. Lifecycle callbacks write it on the main
     * thread and the recorder thread reads it, hence volatile.
     */
    private volatile int activeCount = 0;
    private ActivityManager activityManager;
    private Context appContext;
    /**
     * Set once by stopRecorder; after that no message is scheduled.
     */
    private AtomicBoolean quitting = new AtomicBoolean(false);
    /**
     * Zero means no background period is being timed. checkTimeout sets it on the first background
     * check, and message 0 resets it.
     */
    private long startTime;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Going from 0 to 1 visible activity means the app came forward, so message 0 is sent
            // at once.
            if (PlayTimeRecorder.this.activeCount == 0) {
                PlayTimeRecorder.this.scheduleActive(0);
            }
            PlayTimeRecorder.this.activeCount = PlayTimeRecorder.this.activeCount + 1;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the stop of the last visible activity queues an immediate check.
            if (PlayTimeRecorder.this.activeCount == 1) {
                PlayTimeRecorder.this.scheduleInactive(0);
            }
            PlayTimeRecorder.this.activeCount = PlayTimeRecorder.this.activeCount - 1;
        }
    };

    private PlayTimeRecorder(Context context) {
        this.appContext = context.getApplicationContext();
        this.activityManager = (ActivityManager) this.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Lifecycle callbacks exist from API 14 (ICE_CREAM_SANDWICH); without them activeCount
        // stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                ((Application) appContext).registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
            }
        }
    }

    private void scheduleActive(long delay) {
        if (handler != null && !quitting.get()) {
            // Both message kinds are removed first, so at most one state message is pending at a
            // time.
            handler.removeMessages(0);
            handler.removeMessages(1);
            Message message = handler.obtainMessage();
            message.what = 0;
            handler.sendMessageDelayed(message, delay);
        }
    }

    public static void startRecorder(Context context) {
        // Thread.start may run only once per instance, so a second call before stopRecorder clears
        // the singleton throws IllegalThreadStateException.
        getInstance(context).start();
    }

    private static PlayTimeRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (PlayTimeRecorder.class) {
                if (instance == null) {
                    instance = new PlayTimeRecorder(context);
                }
            }
        }
        return instance;
    }

    private void setCrashHandler() {
        // An uncaught exception on this thread stops the recorder and then logs the error.
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable th) {
                PlayTimeRecorder.this.stopRecorder();
                Logger.d("GamePlayTimeRecorder", th.getMessage(), th);
            }
        });
    }

    private void scheduleInactive(long delay) {
        if (handler != null && !quitting.get()) {
            handler.removeMessages(0);
            handler.removeMessages(1);
            Message message = handler.obtainMessage();
            message.what = 1;
            handler.sendMessageDelayed(message, delay);
        }
    }

    // Stops the recorder once the app has stayed in the background for an hour.
    private void checkTimeout() {
        // With checks every 15 seconds, the first background check sets startTime. The 241st
        // consecutive background check, 3,600,000 ms later, stops the recorder.
        long currentTimeMillis = System.currentTimeMillis();
        if (this.startTime == 0) {
            this.startTime = currentTimeMillis;
        } else if (currentTimeMillis - this.startTime >= DateUtils.HOUR_IN_MILLIS) {
            stopRecorder();
        }
    }

    private boolean isAppForeground() {
        boolean foreground = false;
        try {
            // Above API 14 the visible-activity count decides. On older versions the top task's
            // package is compared with this app's. Any exception, such as an empty task list,
            // counts as background.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (this.activeCount > 0) {
                    foreground = true;
                }
                return foreground;
            }

            String packageName = this.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
            if (packageName != null && packageName.equals(this.appContext.getPackageName())) {
                return true;
            }
            return false;
        } catch (Exception e) {
        }
        return foreground;
    }

    public void stopRecorder() {
        // Does nothing before run has created the handler.
        if (handler != null) {
            try {
                this.quitting.compareAndSet(false, true);
                // Quitting the looper ends Looper.loop in run, so the thread finishes.
                handler.getLooper().quit();
                // The stopped recorder no longer counts activities; a later one registers its own.
                if (appContext instanceof Application) {
                    ((Application) appContext).unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
                }
                // Clearing instance lets a later startRecorder build and start a fresh thread.
                instance = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleMsg(Message message) {
        if (message != null) {
            try {
                // 0: app came to the foreground, 1: periodic state check
                switch (message.what) {
                    // Foreground: restart background timing, record a foreground period and check
                    // again in 15 seconds.
                    case 0:
                        this.startTime = 0;
                        GamePeriodManager.getInstance().recordPeriod(false);
                        scheduleInactive(15000);
                        return;
                    case 1:
                        // Each check records a period, true when in the background, and
                        // reschedules itself, forming the 15-second loop.
                        if (isAppForeground()) {
                            GamePeriodManager.getInstance().recordPeriod(false);
                        } else {
                            Log.d("tester", "time:" + message.obj);
                            GamePeriodManager.getInstance().recordPeriod(true);
                            checkTimeout();
                        }
                        scheduleInactive(15000);
                        return;
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
        setCrashHandler();
        // Looper.prepare must come before the handler is built on this thread's looper. The
        // handler must exist before scheduleActive, which otherwise sends nothing.
        Looper.prepare();
        handler = new WeakHandler(Looper.myLooper(), this);

        GamePeriodManager.getInstance().init(appContext);

        scheduleActive(0);
        // Blocks until stopRecorder quits the looper.
        Looper.loop();
    }
}
