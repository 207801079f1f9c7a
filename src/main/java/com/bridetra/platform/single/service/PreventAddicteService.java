/*
 * Background service that tracks time used per day. onCreate reads availableTime (default 5400)
 * and today's used time through SharedUtil, and each start command restarts one delayed run of
 * checkRunnable on the main thread. Used time is tied to the current yyyyMMdd date, so a count
 * stored under another day is discarded and the day starts at zero.
 */
package com.bridetra.platform.single.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bridetra.platform.single.util.SharedUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 防沉迷服务
 */
public class PreventAddicteService extends Service {
    //防沉迷日期
    public static final String PREVENT_ADDICTE_DATE = "prevtadtdate";
    //防沉迷已使用时间
    public static final String SP_USED_TIME = "sp_used_time";

    /**
     * Days are compared as formatted strings in the default time zone, so the stored count resets
     * on the first load after the local date changes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    public static final int CHECK_DELAY_MS = 5 * 1000; // 5s后执行检查
    public static final int INITIAL_CHECK_COUNT = 5;
    private final Handler handler = new Handler(Looper.getMainLooper());

    SharedUtil sharedUtil;
    com.bridetra.platform.single.n.a_2 helper;

    int usedTime = 0;
    int availableTime = 0;

    /**
     * Clearing every pending post before scheduling keeps at most one check queued, and each
     * repeated start command pushes it back to 5000 ms after the latest one.
     */
    final void resetTimer() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(checkRunnable, CHECK_DELAY_MS);
        }
    }

    Runnable checkRunnable = new CheckRunnable(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // sharedUtil must be assigned before loadUsedTime runs, because that method reads and
        // writes through it.
        sharedUtil = SharedUtil.getInstance(this);
        helper = com.bridetra.platform.single.n.a_2.a(this);

        availableTime = sharedUtil.getInt("avaliableTime", 5400);

        usedTime = loadUsedTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(handler != null) {
            // Dropping the queued posts stops checkRunnable from running after the service is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        resetTimer();
        return super.onStartCommand(intent, flags, startId);
    }

    // 获取当天已使用的时间，日期变化时清除旧数据
    public int loadUsedTime() {
        int timeUsed = 0;
        String spDate = sharedUtil.getString(PREVENT_ADDICTE_DATE);
        String now = dateFormat.format(new Date());
        // On a new day the old keys are removed and today's date is stored, so the next load on
        // the same day reads the saved count instead of resetting it again.
        if (now.equals(spDate)) {
            timeUsed = sharedUtil.getInt(SP_USED_TIME, 0 );
        } else {
            // 已经是新的一天了，清除保存的上一天的数据
            sharedUtil.removeKey(PREVENT_ADDICTE_DATE);
            sharedUtil.removeKey(SP_USED_TIME);
            sharedUtil.saveString(PREVENT_ADDICTE_DATE, now);
        }
        return timeUsed;
    }
}
