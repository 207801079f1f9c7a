package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ss.union.login.sdk.activity.MobileActivity;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginOpenPlatformTest {

    /**
     * 抖音登录 sends the sign-in request to the open platform, which answers cancelled: the answer
     * comes back to the login page, which logs the failure with its error code and stays.
     */
    @Test
    public void cancelledOpenPlatformSignInIsLoggedAndLeavesTheLoginPage() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "抖音登录");

        JSONObject failure = null;
        // The app log is sent in the background; settles up to 50 times until the event shows up,
        // and the assertNotNull below fails if it never does.
        for (int i = 0; i < 50 && (failure = logged("login_fail")) == null; i++) {
            host.settle();
        }
        assertNotNull(failure);
        assertEquals("douyin_login_fail", failure.getString("event_type_value"));
        assertEquals(-2, failure.getInt("error_code"));
        assertEquals(MobileActivity.class, host.top().getClass());
        LoginSteps.awaitText(host, "选择登录方式");
        // A cancelled sign-in must not lead to a token exchange.
        assertNull(ServerStandIn.lastRequest("/game_sdk/access_token/"));
        assertEquals(0, LoginSteps.logins().size());
    }

    /** The event with this label that the app log sent to its server, or null. */
    private static JSONObject logged(String label) throws Exception {
        for (ServerStandIn.Request log : ServerStandIn.requests("/game_sdk/log/")) {
            // A log body without an event array gives null, which the loop guard treats as no
            // events.
            JSONArray events = new JSONObject(log.body).optJSONArray("event");
            for (int i = 0; events != null && i < events.length(); i++) {
                if (label.equals(events.getJSONObject(i).optString("label"))) {
                    return events.getJSONObject(i);
                }
            }
        }
        return null;
    }
}
