/*
 * Runs a guest login and then the bind-phone flow offered by the tips page, taking the SMS code
 * from ServerStandIn. Two game_login requests are expected: the first as a guest with user_type
 * 14, the second after binding with is_bound 1. The single login result sent to the engine must be
 * the bound user.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import host.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginGuestTest {

    /**
     * Guest login, then the bind tips and the bind phone page: the engine gets the bound phone user,
     * and the bind's loading dialog is gone with the page.
     */
    @Test
    public void guestLoginBindsAPhoneThroughTheTips() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "游客登录");
        LoginSteps.awaitText(host, "您正在使用游客账号，绑定手机号后账号更安全");
        LoginSteps.tap(host, "立即绑定");
        LoginSteps.awaitText(host, "绑定手机号");
        LoginSteps.type(host, "tt_sms_bind_phone_input", "13800000003");
        LoginSteps.tap(host, "tt_sms_bind_resend_btn");
        // awaitSmsCode waits for the code sent to this number after the resend tap.
        LoginSteps.type(host, "tt_sms_bind_code_input", LoginSteps.awaitSmsCode(host, "13800000003"));
        LoginSteps.tap(host, "tt_sms_bind_enter_btn");

        String result = LoginSteps.awaitLogin(host, 1);
        List<ServerStandIn.Request> gameLogins = ServerStandIn.requests("/game_sdk/game_login/");
        assertEquals(2, gameLogins.size());
        assertEquals("14", gameLogins.get(0).params.get("user_type"));
        assertEquals("1", gameLogins.get(1).params.get("is_bound"));
        LoginSteps.assertLoggedIn(host, result, 12);
        // The loading text must no longer be on screen once the bind page has closed.
        assertFalse(Host.shownTexts().contains("加载中…"));
    }
}
