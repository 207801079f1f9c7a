/*
 * Starts the game SDK with fixed client and pay keys against ServerStandIn. It idles the main
 * looper until the config answer has been stored in the sp_game_sdk_context preferences. It then
 * checks the parameters of the /game_sdk/config request and the stored error and record-screen
 * values. Last, it checks that no PlayTimeRecorder thread runs, since its switch was never set.
 */
package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ServerStandIn;

/** The game SDK's start: the config check and the play-time recorder switch (off unless set). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameSdkManagerTest {

    @Test
    public void configCheckStoresTheServersScreenRecordSettings() throws Exception {
        ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 bytes is 3 GiB, which the request must report as ram_mem 3072, that is, in
        // megabytes.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        SharedPreferences settings = app.getSharedPreferences("sp_game_sdk_context", Context.MODE_PRIVATE);
        // The key is absent before init, so the later 0 can only come from the config check.
        assertEquals(-1, settings.getInt("key_option_errno", -1));

        SsGameApi.init(app, new TTGameConfig.Builder().buildClientKeyForTouTiao("ck")
                .buildPayKeyForTouTiao("pk").buildClientKeyForDouYin("dyk").build());
        // Up to 1000 rounds of 10 ms, about 10 s; the presence of key_r_s_msg is taken as the sign
        // that the answer has been stored.
        for (int i = 0; i < 1000 && !settings.contains("key_r_s_msg"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        ServerStandIn.Request request = ServerStandIn.lastRequest("/game_sdk/config");
        assertEquals("346", request.params.get("sdk_version_code"));
        assertEquals("ck", request.params.get("client_id"));
        assertEquals("1", request.params.get("sup_record_screen"));
        assertEquals("3072", request.params.get("ram_mem"));
        assertEquals(0, settings.getInt("key_option_errno", -1));
        assertTrue(settings.getBoolean("key_r_s_status", false));
        assertEquals(0, settings.getInt("key_r_s_code", -202));

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread instanceof PlayTimeRecorder);
        }
    }
}
