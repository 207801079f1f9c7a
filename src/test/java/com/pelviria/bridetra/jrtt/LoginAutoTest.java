/*
 * Logs in once by phone SMS, closes the game and starts it again to check that the saved account
 * logs in without any input. The engine's message log is cleared between the two starts, so
 * awaitLogin(host, 1) sees only the second login's result. That result must go with a request to
 * the auto-login path.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.unity3d.player.UnityPlayer;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginAutoTest {

    /** On the next start the saved account logs in by itself after the auto login page's delay. */
    @Test
    public void savedAccountLogsInAutomaticallyOnTheNextStart() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "手机号登录");
        LoginSteps.smsLogin(host, "13800000004");
        String uid = LoginSteps.assertLoggedIn(host, LoginSteps.awaitLogin(host, 1), 12);

        host.main().finish();
        host.settle();
        // Without clearing, the first login's message would still count and awaitLogin could
        // return it.
        UnityPlayer.clearSentMessages();
        host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.awaitText(host, "user" + uid + "，正在自动登录…");
        // Moves the clock past the auto login page's delay before waiting for the result.
        host.waitFor(1500);

        String result = LoginSteps.awaitLogin(host, 1);
        assertNotNull(ServerStandIn.lastRequest("/game_sdk/auto_login/"));
        assertEquals(uid, LoginSteps.assertLoggedIn(host, result, 12));
    }
}
