/*
 * Drives one SMS-code login through the login screens of CustomUnityPlayerActivity and checks both
 * ends of it: the requests ServerStandIn recorded, and the Login message the engine received. The
 * game login's open_id must equal the open_id inside Special_json of the loginProxy check. The
 * engine's uid|token must fit that check for user type 12. The code sent with the access-token
 * request must appear in no Robolectric log line.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginSmsTest {

    /**
     * The login page init opens: SMS code, ticket, authorization, access token and game login reach
     * the engine; the authorization code is written to no log.
     */
    @Test
    public void smsCodeLoginGivesTheEngineTheCheckedUser() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "手机号登录");
        LoginSteps.smsLogin(host, "13800000001");

        // Waits for the first successful Login message; awaitLogin fails unless exactly one has
        // arrived, so a duplicate callback fails here too.
        String result = LoginSteps.awaitLogin(host, 1);
        for (String path : new String[] {"/oauth/send_code/", "/oauth/sms/authorize/", "/oauth/authorize/", "/game_sdk/access_token/"}) {
            assertNotNull(path, ServerStandIn.lastRequest(path));
        }
        ServerStandIn.Request gameLogin = ServerStandIn.lastRequest("/game_sdk/game_login/");
        assertEquals("12", gameLogin.params.get("user_type"));
        assertEquals(gameLogin.params.get("open_id"), new JSONObject(
                ServerStandIn.lastRequest("/onesdk/loginProxy").params.get("Special_json")).getString("open_id"));
        LoginSteps.assertLoggedIn(host, result, 12);
        String code = ServerStandIn.lastRequest("/game_sdk/access_token/").params.get("code");
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(code));
        }
    }
}
