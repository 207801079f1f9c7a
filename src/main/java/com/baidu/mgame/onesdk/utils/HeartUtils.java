package com.baidu.mgame.onesdk.utils;

/**
 * Heartbeat of the older duration report: posts "heart_running" at once and then every 180 s.
 */
public class HeartUtils {

    private static final long PERIOD_MS = 180 * 1000L;
    private static HeartUtils mInstance;

    private final PeriodicEvent heartEvent = new PeriodicEvent("heart_running", PERIOD_MS);

    private HeartUtils() {
    }

    public static synchronized HeartUtils getInstance() {
        if (mInstance == null) {
            mInstance = new HeartUtils();
        }
        return mInstance;
    }

    public void startAntiAddiction() {
        // Because the first event is posted at once, each call sends an extra beat immediately and
        // restarts the 180 s period.
        heartEvent.start(true);
    }
}
