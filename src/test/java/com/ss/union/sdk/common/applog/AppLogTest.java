package com.ss.union.sdk.common.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.sdk.article.base.ArticleHost;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ServerStandIn;

/**
 * The app log while the servers cannot be reached and after they can: the login screen's init
 * wait (ArticleHost) ends on the failed device register, an event tracked meanwhile is kept, and
 * once the register succeeds it reaches the log server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLogTest {

    @Test
    public void initWaitEndsOnFailedRegisterAndTheEventIsSentOnceTheServerAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SsGameApi.init(app, new TTGameConfig.Builder().buildClientKeyForTouTiao("ck").build());
        // An AtomicInteger lets the polling loop see the count whatever thread the callback runs
        // on.
        final AtomicInteger finished = new AtomicInteger();
        ArticleHost.getInstance().addCallback(new ArticleHost.Callback() {
            @Override
            public void onInitFinished() {
                finished.incrementAndGet();
            }
        });

        // As MobileActivity waits for a device id; the stand-in is not started yet.
        ArticleHost.getInstance().startInit(app);
        JSONObject extra = new JSONObject().put("reason", "kept");
        // Tracked before any device id exists; the event has to be kept until a register succeeds.
        GameSdkManager.getInstance().reportUmeng("SDK_GAME", "call_login", 0L, 0L, true, extra);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished.get() > 0;
            }
        });
        // Init finishing does not mean a device id was obtained.
        assertTrue(TextUtils.isEmpty(AppLog.getDeviceId()));

        ServerStandIn.start();
        // A one-element array, because the anonymous Callable can only capture effectively final
        // locals but must set the result.
        final JSONObject[] sent = new JSONObject[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ServerStandIn.Request log = ServerStandIn.lastRequest("/game_sdk/log/");
                // The latest log request may not carry this event, so only a body containing
                // call_login is taken and the loop keeps polling otherwise.
                if (log != null && log.body.contains("call_login")) {
                    sent[0] = new JSONObject(log.body);
                }
                return sent[0] != null;
            }
        });

        assertFalse(TextUtils.isEmpty(AppLog.getDeviceId()));
        assertEquals(AppLog.getDeviceId(), sent[0].getJSONObject("header").getString("device_id"));
        assertEquals("ck", sent[0].getJSONObject("header").getString("client_key"));
        JSONObject event = null;
        JSONArray events = sent[0].getJSONArray("event");
        // If several events carry the label call_login, the last one is kept.
        for (int i = 0; i < events.length(); i++) {
            if ("call_login".equals(events.getJSONObject(i).optString("label"))) {
                event = events.getJSONObject(i);
            }
        }
        assertNotNull(event);
        assertEquals("umeng", event.getString("category"));
        assertEquals("SDK_GAME", event.getString("tag"));
        // The extra JSON's fields appear on the event itself, so its reason is "kept".
        assertEquals("kept", event.getString("reason"));
    }

    /**
     * Checks the condition every 20 ms for up to 30 s, idling the main looper between checks so
     * that posted work runs; on timeout it fails with "timed out".
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
