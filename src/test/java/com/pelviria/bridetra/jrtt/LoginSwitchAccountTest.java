/*
 * Logs in two phone accounts one after the other. It then uses SDK_doLogin's switch-account
 * screens to pick the first account from the saved list, and checks that the engine's third Login
 * message carries the first uid again.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSwitchAccountTest {

    /** SDK_doLogin offers the saved account; switching picks the other saved one, which then logs in. */
    @Test
    public void switchingToAnotherSavedAccountLogsItIn() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "手机号登录");
        LoginSteps.smsLogin(host, "13800000006");
        String first = LoginSteps.assertLoggedIn(host, LoginSteps.awaitLogin(host, 1), 12);

        CustomUnityPlayerActivity game = (CustomUnityPlayerActivity) host.main();
        game.SDK_doLogin();
        LoginSteps.tap(host, "切换账号");
        LoginSteps.tap(host, "其他账号登录");
        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "手机号登录");
        LoginSteps.smsLogin(host, "13800000007");
        String second = LoginSteps.assertLoggedIn(host, LoginSteps.awaitLogin(host, 2), 12);
        // The two uids must differ, or the final equality would pass even if no switch took place.
        assertNotEquals(first, second);

        game.SDK_doLogin();
        LoginSteps.tap(host, "切换账号");
        LoginSteps.tap(host, "current_user_rl");
        // The saved-account row is found by an id name built from "user" and the uid, so a uid of
        // 1001 would give "user1001".
        LoginSteps.tap(host, "user" + first);
        LoginSteps.tap(host, "进入游戏");
        host.waitFor(1500);
        assertEquals(first, LoginSteps.assertLoggedIn(host, LoginSteps.awaitLogin(host, 3), 12));
    }
}
