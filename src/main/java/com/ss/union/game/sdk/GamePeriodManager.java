package com.ss.union.game.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Adds up the time the game spends in the foreground. PlayTimeRecorder calls recordPeriod on each
 * tick; the total is kept in the "sp_game_period" preferences.
 */
public class GamePeriodManager {
    private static GamePeriodManager instance;
    private SharedPreferences preferences;
    /**
     * Time of the last foreground tick, 0 while in the background.
     */
    private long lastTickTime = 0;

    public static synchronized GamePeriodManager getInstance() {
        if (instance == null) {
            instance = new GamePeriodManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        if (this.preferences == null && context != null) {
            // Only the first non-null context counts. Its application context is kept, so no
            // activity is held.
            this.preferences = context.getApplicationContext().getSharedPreferences("sp_game_period", Context.MODE_PRIVATE);
        }
    }

    /**
     * Adds the time since the last foreground tick. A background tick closes the period, so later
     * background ticks add nothing until the game is in the foreground again.
     */
    public synchronized void recordPeriod(boolean inBackground) {
        if (this.preferences == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The now > lastTickTime check makes a clock set backwards add nothing. Example:
        // foreground ticks at 1000 and 61000 add 60000 ms. A background tick at 90000 then adds
        // 29000 and resets lastTickTime to 0.
        if (this.lastTickTime > 0 && now > this.lastTickTime) {
            long total = this.preferences.getLong("key_play_time", 0) + (now - this.lastTickTime);
            this.preferences.edit().putLong("key_play_time", total).apply();
        }
        this.lastTickTime = inBackground ? 0 : now;
    }
}
