/*
 * Sets up a password account, a coupon and a notice in ServerStandIn, then checks the order of
 * screens around a password login. The notice web view comes first and is closed with back. The
 * password form then logs in through the mobile authorize path. Once the engine has the login, the
 * coupon reminder appears.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginPasswordTest {

    /** The announcement comes before the login page, the password login reaches the engine, the coupon reminder follows. */
    @Test
    public void passwordLoginBetweenAnnouncementAndCouponReminder() throws Exception {
        ServerStandIn.setPassword("13800000002", "secret88");
        // The reminder text expected at the end, 您有1张代金券可用, counts this single coupon.
        ServerStandIn.giveCoupon("13800000002", 1, 5.0, "新手礼包", 7);
        ServerStandIn.addNotice("维护公告", "今晚维护");
        Host host = Host.start(CustomUnityPlayerActivity.class);

        WebView notice = (WebView) LoginSteps.awaitView(host, "announce_wv");
        // The notice page is loaded from the game host's notice path; the number 1 matches the one
        // notice added above.
        assertEquals("https://api3.gamehost.example/game_sdk/notice/1", shadowOf(notice).getLastLoadedUrl());
        host.back();
        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "手机号登录");
        LoginSteps.tap(host, "密码登录");
        LoginSteps.type(host, "mobile_input", "13800000002");
        LoginSteps.type(host, "password_input", "secret88");
        LoginSteps.tap(host, "login_btn");

        String result = LoginSteps.awaitLogin(host, 1);
        assertNotNull(ServerStandIn.lastRequest("/oauth/mobile/authorize/"));
        LoginSteps.assertLoggedIn(host, result, 12);
        LoginSteps.awaitShown(host, "您有1张代金券可用");
    }
}
