/*
 * Counts down whole seconds from a start time and a duration, reporting each remaining value to a
 * listener. tick works out the remaining seconds from the wall clock and schedules message 101 one
 * second later. handleMsg then subtracts one per message and reschedules itself until the count
 * reaches zero. After the first tick, the count follows the messages and not the clock. restart
 * removes any pending message before it recomputes.
 */
package com.ss.union.login.sdk.app;

import android.os.Message;

import com.ss.union.gamecommon.util.WeakHandler;

public final class CountdownTimer implements WeakHandler.IHandler {

private TickListener listener;
    private WeakHandler handler;
    private long startTime;
    private long duration;
    private long remaining;

    public CountdownTimer(long startTime, int duration, TickListener listener){
        this.startTime = startTime;
        this.duration = duration;
        this.listener = listener;
        handler = new WeakHandler(this);
    }

    public void tick() {
        // Integer division drops partial seconds: duration 60 started 2500 ms ago gives 60 - 2 =
        // 58.
        remaining = duration - (System.currentTimeMillis() - startTime) / 1000;
        if (remaining <= 0) {
            remaining = 0;
        } else {
            handler.sendEmptyMessageDelayed(101, 1000);
        }

        if (listener != null) {
            listener.onTick(remaining);
        }
    }

    public void restart(long startTime, int duration) {
        cancel();

        this.startTime = startTime;
        this.duration = duration;

        tick();
    }

    public void cancel() {
        handler.removeMessages(101);
    }

    @Override
    public void handleMsg(Message msg) {
        // Subtracts one per message instead of rereading the clock, so only tick and restart
        // resync with startTime.
        remaining --;
        if (remaining <= 0) {
            remaining = 0;
        } else {
            handler.sendEmptyMessageDelayed(101, 1000);
        }

        if (listener != null) {
            listener.onTick(remaining);
        }
    }

    public interface TickListener {
        void onTick(long remaining);
    }
}
