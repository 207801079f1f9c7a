package com.baidu.mgame.onesdk.utils;

/**
 * Online-game timer: while started, posts "start_net_game" every 180 s, on which the online time
 * is reported.
 */
public class AddictionUtils {

    private static final long PERIOD_MS = 180 * 1000L;
    private static AddictionUtils mInstance;

    private final PeriodicEvent netGameEvent = new PeriodicEvent("start_net_game", PERIOD_MS);

    private AddictionUtils() {
    }

    public static synchronized AddictionUtils getInstance() {
        if (mInstance == null) {
            mInstance = new AddictionUtils();
        }
        return mInstance;
    }

    public void startAntiAddiction() {
        // The first event comes one full period after the call. Calling again restarts the 180 s
        // wait.
        netGameEvent.start(false);
    }

    public void stopAntiAddiction() {
        netGameEvent.stop();
    }
}
