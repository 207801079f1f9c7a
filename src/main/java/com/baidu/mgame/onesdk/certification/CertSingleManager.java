package com.baidu.mgame.onesdk.certification;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.mgame.onesdk.model.MessageEvent;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.utils.PeriodicEvent;
import com.baidu.mgame.onesdk.utils.SharedPreferencesHelperUtil;
import com.baidu.mgame.onesdk.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Local anti-addiction control, for players the server cannot time. Unknown age (-1): after the
 * delay the verification page opens, and again every cycle while the open tag is set and the
 * page has sent no age. Minors (2-4): play time is counted from what was already played (today's
 * saved time at least), "start_single_game" is posted every cycle, and the time-limit page opens
 * once the total is reached. Adults (1): nothing runs. Times are in seconds.
 */
public class CertSingleManager {

    /**
     * Both keys are suffixed with the channel, so each channel keeps its own day and time.
     */
    private static final String SP_TIME = "single_time_";
    private static final String SP_DATE = "single_date_";

    private final Activity activity;
    private String channel = "";
    private Map<String, String> webParams = new HashMap<>();
    private int delayTime;
    private int cycleTime;
    private boolean openTag = false;

    private boolean verified;
    private boolean timing = false;
    private int playedTime;
    private int totalTime;
    private long lastHeartAt;
    private PeriodicEvent heartEvent;

    /**
     * Stops once an age arrives. It repeats each cycle only while openTag is set, and isForce
     * follows openTag.
     */
    private final Runnable authRunnable = new Runnable() {
        @Override
        public void run() {
            if (verified) {
                return;
            }
            showWebDialog(NConstants.WEB_OPEN, openTag ? "1" : "0");
            if (openTag) {
                // cycleTime is in seconds: 60 gives 60000 ms.
                handler().postDelayed(this, cycleTime * 1000L);
            }
        }
    };

    public CertSingleManager(Activity activity) {
        this.activity = activity;
    }

    public void initData(String channel) {
        this.channel = channel;
    }

    /**
     * @param params appId, channel, subchannel, sdkver for the verification page
     */
    public void setWebDialogParams(Map<String, String> params) {
        this.webParams = params;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setCycleTime(int cycleTime) {
        this.cycleTime = cycleTime;
    }

    public void setOpenTag(boolean openTag) {
        this.openTag = openTag;
    }

    public boolean getOpenTag() {
        return openTag;
    }

    public void startCertSingle(CertSingleBean bean) {
        // Clearing first means a restart never leaves two timers or a stale registration.
        stopAntiAddiction();
        int adult = bean.getAdult();
        if (adult == -1) {
            verified = false;
            // EventBus rejects a second register of the same subscriber.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            handler().postDelayed(authRunnable, delayTime * 1000L);
        } else if (adult >= 2 && adult <= 4) {
            // Restarting the same day never counts less than was saved: already 600 and saved 900
            // gives 900.
            playedTime = Math.max(bean.getAlreadyTime(), getTodayTime());
            totalTime = bean.getTotalTime();
            // elapsedRealtime is unaffected by wall-clock changes.
            lastHeartAt = SystemClock.elapsedRealtime();
            timing = true;
            heartEvent = new PeriodicEvent("start_single_game", cycleTime * 1000L);
            heartEvent.start(false);
            // The first heart counts 0 seconds. It still saves, and opens the limit page at once
            // if the total is already reached.
            onSingleGameHeart();
        }
    }

    /**
     * Adds the time played since the last heart, saves it, and opens the time-limit page and
     * stops once the total is reached.
     */
    public void onSingleGameHeart() {
        if (!timing) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Only whole seconds are added. lastHeartAt moves by the same amount, so the rest carries
        // over: 2.7 s adds 2 and keeps 0.7 s.
        int seconds = (int) ((now - lastHeartAt) / 1000);
        lastHeartAt += seconds * 1000L;
        playedTime += seconds;
        saveSPTime(playedTime);
        // A total of 0 or less means no limit.
        if (totalTime > 0 && playedTime >= totalTime) {
            // Timing stops before the page opens, so it opens only once.
            stopAntiAddiction();
            showWebDialog(NConstants.WEB_TIME_LIMIT, "");
        }
    }

    public void stopAntiAddiction() {
        timing = false;
        if (heartEvent != null) {
            heartEvent.stop();
            heartEvent = null;
        }
        handler().removeCallbacks(authRunnable);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Saves the play time of today.
     */
    public void saveSPTime(int time) {
        SharedPreferencesHelperUtil sp = SharedPreferencesHelperUtil.getInstance(activity);
        // The date is saved with the time, so on a new day getTodayTime returns 0.
        sp.putStringValue(SP_DATE + channel, today());
        sp.putIntValue(SP_TIME + channel, time);
    }

    private int getTodayTime() {
        SharedPreferencesHelperUtil sp = SharedPreferencesHelperUtil.getInstance(activity);
        if (today().equals(sp.getStringValue(SP_DATE + channel, ""))) {
            return sp.getIntValue(SP_TIME + channel, 0);
        }
        return 0;
    }

    /**
     * The verification page sent an age: the prompt stops repeating.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJSEvent(MessageEvent event) {
        // Any js_transfer counts as an age received. customMsg is not read here.
        if ("js_transfer".equals(event.type)) {
            verified = true;
            handler().removeCallbacks(authRunnable);
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Missing keys in webParams are passed as null.
     */
    private void showWebDialog(String type, String isForce) {
        ViewUtils.showVerWebViewDialog(activity, NConstants.certificationWebH5Url, isForce,
                webParams.get("appId"), "", webParams.get("channel"), webParams.get("subchannel"),
                webParams.get("sdkver"), type);
    }

    private static String today() {
        // Local date as yyyyMMdd. Locale.US keeps the digits ASCII for the comparison.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static AddictionHandler handler() {
        return AddictionHandler.getInstance(Looper.getMainLooper());
    }
}
