/*
 * Makes each harmless mistake on the phone login pages in turn, checking its message and that
 * nothing further is sent. The steps build on each other: the agreement tick is checked before any
 * page change, and both phone checks happen before any send_code request. Only a valid number gets
 * a real code, from which a wrong one is chosen. At the end no login result may have reached the
 * engine.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ss.union.login.sdk.activity.MobileActivity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginMistakesTest {

    /**
     * Back on the first page is consumed there (the page cannot be left with back); no agreement
     * tick, an empty or short phone number and a wrong code show their message and go no further.
     */
    @Test
    public void harmlessMistakesShowTheirMessageAndGoNoFurther() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.awaitText(host, "选择登录方式");
        // Back is consumed on the login page, so the top activity stays the same.
        host.back();
        assertEquals(MobileActivity.class, host.top().getClass());
        LoginSteps.awaitText(host, "选择登录方式");

        LoginSteps.tap(host, "手机号登录");
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
        LoginSteps.awaitText(host, "选择登录方式");

        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "手机号登录");
        // With the number field empty, the resend tap is refused with a toast; a seven-digit
        // number is refused the same way.
        LoginSteps.tap(host, "tt_sms_login_resend_btn_rl");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        LoginSteps.type(host, "tt_sms_login_phone_input", "1380000");
        LoginSteps.tap(host, "tt_sms_login_resend_btn_rl");
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        assertNull(ServerStandIn.lastRequest("/oauth/send_code/"));

        LoginSteps.type(host, "tt_sms_login_phone_input", "13800000008");
        LoginSteps.tap(host, "tt_sms_login_resend_btn_rl");
        // Picks a code that surely differs from the real one: 0000, unless the real code is 0000,
        // then 1111.
        String wrong = "0000".equals(LoginSteps.awaitSmsCode(host, "13800000008")) ? "1111" : "0000";
        LoginSteps.type(host, "tt_sms_login_code_input", wrong);
        LoginSteps.tap(host, "tt_sms_login_enter_btn");
        LoginSteps.awaitToast(host, "errorCode:10002 wrong verification code");
        // A wrong code ends with the error toast before any authorize request is sent.
        assertNull(ServerStandIn.lastRequest("/oauth/authorize/"));
        LoginSteps.awaitText(host, "手机验证码登录");
        assertEquals(0, LoginSteps.logins().size());
    }
}
