package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ss.union.login.sdk.activity.MobileActivity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginOpenPlatformTest {

    /** The open-platform sign-in comes back cancelled: the login page stays and a guest login still works. */
    @Test
    public void cancelledOpenPlatformSignInLeavesThePageUsable() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "抖音登录");
        assertEquals(MobileActivity.class, host.top().getClass());
        LoginSteps.awaitText(host, "选择登录方式");
        assertNull(ServerStandIn.lastRequest("/game_sdk/access_token/"));
        assertEquals(0, LoginSteps.logins().size());

        LoginSteps.tap(host, "游客登录");
        LoginSteps.tap(host, "暂不绑定");
        LoginSteps.assertLoggedIn(host, LoginSteps.awaitLogin(host, 1), 14);
    }
}
