package com.baidu.mgame.onesdk.utils;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import com.baidu.mgame.onesdk.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Play-time timer of the older anti-addiction flow. Once started it counts play time while the
 * game is in front, posts "start_polling" every 180 s, shows and posts "show_time_toast" when
 * ten minutes or less are left, and posts "show_quit_dialog" when the allowed time is used up.
 * Times are in seconds; a total of 0 means no limit.
 */
public class TimerUtils {

    public static boolean isNeedVer = false;

    private static final long POLLING_MS = 180 * 1000L;
    private static final long TICK_MS = 60 * 1000L;
    private static final int TOAST_REMAINING = 10 * 60;

    private static TimerUtils mInstance;
    /**
     * Static, so total and played time survive newInstance rebinding the activity. playTimeMs is
     * in milliseconds, totalTime in seconds.
     */
    private static int totalTime = 0;
    private static long playTimeMs = 0;
    private static boolean toastShown = false;

    private Activity activity;
    private boolean started = false;
    private boolean counting = false;
    private long lastCountAt;
    private final PeriodicEvent pollingEvent = new PeriodicEvent("start_polling", POLLING_MS);

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!counting) {
                return;
            }
            // count adds the real elapsed time, not TICK_MS, so a late tick still counts exactly.
            count();
            checkTime();
            // checkTime stops counting when time is used up, and no further tick is scheduled
            // then.
            if (counting) {
                PeriodicEvent.handler().postDelayed(this, TICK_MS);
            }
        }
    };

    private TimerUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return the one timer, now bound to activity
     */
    public static synchronized TimerUtils newInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new TimerUtils(activity);
        } else {
            mInstance.activity = activity;
        }
        return mInstance;
    }

    public void startAntiAddiction() {
        started = true;
        startCounting();
    }

    public void shutdownTiming() {
        started = false;
        stopCounting();
    }

    /**
     * Resumes counting, only when the timer was started.
     */
    public void restartTiming() {
        if (started && !counting) {
            startCounting();
        }
    }

    public void pauseTiming() {
        if (counting) {
            // Adds the time since the last count before pausing, so up to a minute of play is not
            // lost.
            count();
            stopCounting();
        }
    }

    public static int getPlayTime() {
        return (int) (playTimeMs / 1000);
    }

    /**
     * Replaces total and played time with the server's values.
     */
    public static void resetData(int total, int already) {
        totalTime = total;
        // Server values are seconds; 1000L keeps the product long, e.g. 7200 s becomes 7,200,000
        // ms.
        playTimeMs = already * 1000L;
        toastShown = false;
    }

    /**
     * Takes the server's total, and its played time when that is ahead of the local count.
     */
    public static void setTimeData(int total, int already) {
        totalTime = total;
        // Never lowers the local count, so play since the last poll is kept.
        if (already * 1000L > playTimeMs) {
            playTimeMs = already * 1000L;
        }
    }

    private void startCounting() {
        counting = true;
        // Paused time is skipped because lastCountAt restarts here. elapsedRealtime ignores
        // wall-clock changes.
        lastCountAt = SystemClock.elapsedRealtime();
        pollingEvent.start(false);
        PeriodicEvent.handler().removeCallbacks(tick);
        PeriodicEvent.handler().postDelayed(tick, TICK_MS);
        // Checked at once, so a player already out of time gets the quit event on start.
        checkTime();
    }

    private void stopCounting() {
        counting = false;
        pollingEvent.stop();
        PeriodicEvent.handler().removeCallbacks(tick);
    }

    private void count() {
        long now = SystemClock.elapsedRealtime();
        playTimeMs += now - lastCountAt;
        lastCountAt = now;
    }

    private void checkTime() {
        if (totalTime <= 0) {
            return;
        }
        // getPlayTime truncates to whole seconds.
        int remaining = totalTime - getPlayTime();
        if (remaining <= 0) {
            // This clears started, so restartTiming will not resume until startAntiAddiction runs
            // again.
            shutdownTiming();
            EventBus.getDefault().post(new MessageEvent("show_quit_dialog"));
        } else if (remaining <= TOAST_REMAINING && !toastShown) {
            // Only resetData clears this, so the toast shows once per reset.
            toastShown = true;
            // Rounded up to whole minutes: 61 s left shows 2, 600 s shows 10.
            String text = "您今日剩余游戏时间" + ((remaining + 59) / 60) + "分钟";
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            EventBus.getDefault().post(new MessageEvent("show_time_toast", text));
        }
    }
}
