package com.baidu.mgame.onesdk.utils;

import android.os.Looper;

import com.baidu.mgame.onesdk.certification.AddictionHandler;
import com.baidu.mgame.onesdk.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a MessageEvent of one type on the EventBus at a fixed period, scheduled on
 * AddictionHandler, until stopped. The anti-addiction timers are built on it.
 */
public class PeriodicEvent {

    private final String type;
    private final long periodMs;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Covers a tick that runs after stop was called from another thread. removeCallbacks
            // only drops ticks still queued.
            if (!running) {
                return;
            }
            EventBus.getDefault().post(new MessageEvent(type));
            handler().postDelayed(this, periodMs);
        }
    };

    public PeriodicEvent(String type, long periodMs) {
        this.type = type;
        this.periodMs = periodMs;
    }

    /**
     * (Re)starts the period; with postNow the first event is posted right away, otherwise after
     * one period.
     */
    public void start(boolean postNow) {
        // Removing any pending tick first means repeated starts never stack two tick chains.
        stop();
        running = true;
        if (postNow) {
            handler().post(tick);
        } else {
            handler().postDelayed(tick, periodMs);
        }
    }

    public void stop() {
        running = false;
        handler().removeCallbacks(tick);
    }

    /**
     * All instances share this handler on the main looper, so every tick runs on the main thread.
     */
    static AddictionHandler handler() {
        return AddictionHandler.getInstance(Looper.getMainLooper());
    }
}
