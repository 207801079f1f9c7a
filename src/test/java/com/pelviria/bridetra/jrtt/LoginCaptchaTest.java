/*
 * Walks a password login whose first try fails, after which the server asks for an image captcha.
 * ServerStandIn holds the account's password and the captcha it issues. The test types into views
 * found by id or text through LoginSteps. It then checks that the authorize request carries the
 * captcha the dialog took.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginCaptchaTest {

    /** After a wrong password the server asks for a captcha: the dialog takes it and the login goes through. */
    @Test
    public void captchaDialogAnswersTheServer() throws Exception {
        ServerStandIn.setPassword("13800000005", "secret88");
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "手机号登录");
        LoginSteps.tap(host, "密码登录");
        LoginSteps.type(host, "mobile_input", "13800000005");
        LoginSteps.type(host, "password_input", "wrong");
        LoginSteps.tap(host, "login_btn");
        // The wrong password only raises a toast; the page stays, so the same fields can be typed
        // into again.
        LoginSteps.awaitToast(host, "wrong password");

        LoginSteps.type(host, "password_input", "secret88");
        LoginSteps.tap(host, "login_btn");
        LoginSteps.awaitText(host, "请输入图片验证码");
        // The captcha is read from ServerStandIn, which issued it, so the test types the exact
        // expected answer.
        String captcha = ServerStandIn.captcha();
        LoginSteps.type(host, "captcha_edit", captcha);
        LoginSteps.tap(host, "确定");

        String result = LoginSteps.awaitLogin(host, 1);
        assertEquals(captcha, ServerStandIn.lastRequest("/oauth/mobile/authorize/").params.get("captcha"));
        LoginSteps.assertLoggedIn(host, result, 12);
    }
}
