/*
 * Starts a login through SsGameApi.login six times and ends each resulting MobileActivity with a
 * chosen result code and data, then repeats this once with a full success result. What the game's
 * callback is told is recorded in got. finishLoginPage starts the login, polls for the started
 * page and feeds the result back through the activity's shadow. The FloatService binding is
 * registered first, so the bound connections can show that the float service is bound after the
 * success but not after the failures.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.game.sdk.floating2view.FloatService;
import com.ss.union.login.sdk.activity.MobileActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.ServerStandIn;

/**
 * What the game's StatusCallback receives when the login page returns to the game activity, for
 * each kind of result BaseLoginSdk.onActivityResult tells apart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginResultTest {
    /**
     * Holds one entry per callback: "ok:" with loginId/userId/openId/userType, or "error:" with
     * the exception message.
     */
    private final List<String> got = new ArrayList<>();
    private Activity game;

    @Test
    public void eachLoginPageResultReachesTheGameAsItsKindSays() throws Exception {
        ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        SsGameApi.init(app, new TTGameConfig.Builder().buildClientKeyForTouTiao("ck")
                .buildPayKeyForTouTiao("pk").buildClientKeyForDouYin("dyk").build());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric binds a service only when its intent has been registered with a binder; here
        // the binder comes from a created FloatService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FloatService.class),
                new ComponentName(app, FloatService.class),
                Robolectric.buildService(FloatService.class).create().get().onBind(null));
        idle();

        // These six results yield exactly the four errors asserted below, in that order; the other
        // two add no entry to got.
        finishLoginPage(1000, new Intent().putExtra("error", "permission refused"));
        finishLoginPage(1000, new Intent());
        finishLoginPage(Activity.RESULT_OK, null);
        finishLoginPage(Activity.RESULT_OK, result("L1", 7L, "", 12));
        finishLoginPage(Activity.RESULT_OK, result("L1", 7L, "O1", 13));
        finishLoginPage(Activity.RESULT_OK, new Intent().putExtra("open_id", "O1"));
        assertEquals(List.of("error:permission refused", "error:can't find the openID",
                "error:uid_type error", "error:uid_type error"), got);
        // None of the failed results left a bound service connection.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        got.clear();
        // User type 14 with login id, user id and open id all set reaches onSuccess, and the
        // values pass through unchanged: L2, 99, O2, 14.
        finishLoginPage(Activity.RESULT_OK, result("L2", 99L, "O2", 14));
        assertEquals(List.of("ok:L2/99/O2/14"), got);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    private static Intent result(String loginId, long userId, String openId, int userType) {
        return new Intent().putExtra("login_id", loginId).putExtra("user_id", userId)
                .putExtra("open_id", openId).putExtra("user_type", userType);
    }

    /** Starts the login as the game does, waits for the login page, then ends that page with the result. */
    private void finishLoginPage(int resultCode, Intent data) throws Exception {
        // Each call registers a fresh callback, and all of them append to the same got list.
        SsGameApi.login(game, new StatusCallback() {
            @Override
            public void onSuccess(String loginId, long userId, String openId, int userType) {
                got.add("ok:" + loginId + "/" + userId + "/" + openId + "/" + userType);
            }

            @Override
            public void onException(Exception e) {
                got.add("error:" + e.getMessage());
            }
        });
        ShadowActivity shadow = shadowOf(game);
        Intent page = null;
        // Polls up to 1500 times, 10 ms apart (about 15 s), idling the looper each time, since the
        // page may be started only after work queued on the looper has run.
        for (int i = 0; i < 1500 && page == null; i++) {
            idle();
            page = shadow.getNextStartedActivity();
            if (page == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull("login page not started", page);
        assertEquals(MobileActivity.class.getName(), page.getComponent().getClassName());
        // Delivers the result to the game activity as if the page had finished; the idle that
        // follows runs whatever the handling posted.
        shadow.receiveResult(page, resultCode, data);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
