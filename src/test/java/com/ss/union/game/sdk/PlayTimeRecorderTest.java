/*
 * Turns the play-time recorder on with the key_play_time_recorder flag in app_setting before
 * SsGameApi.init. It then keeps a plain activity resumed for about 500 ms before pausing and
 * stopping it. The main looper is idled until sp_game_period holds a nonzero key_play_time, which
 * must be below one minute.
 */
package com.ss.union.game.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ServerStandIn;

/** With its setting on, the play-time recorder adds up the time a game activity was in the foreground. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayTimeRecorderTest {

    @Test
    public void recorderSetOnAddsUpForegroundTime() throws Exception {
        ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the flag is already stored when init runs.
        app.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit()
                .putBoolean("key_play_time_recorder", true).commit();
        SsGameApi.init(app, new TTGameConfig.Builder().buildClientKeyForTouTiao("ck")
                .buildPayKeyForTouTiao("pk").buildClientKeyForDouYin("dyk").build());

        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(500);
        game.pause().stop();
        SharedPreferences period = app.getSharedPreferences("sp_game_period", Context.MODE_PRIVATE);
        // Up to 500 rounds of 10 ms, about 5 s, for the stored time to appear.
        for (int i = 0; i < 500 && period.getLong("key_play_time", 0) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        long played = period.getLong("key_play_time", 0);
        // The activity was in front for about half a second, so a time counted in milliseconds
        // should land well inside this range.
        assertTrue("played " + played, played > 0 && played < 60000);
    }
}
