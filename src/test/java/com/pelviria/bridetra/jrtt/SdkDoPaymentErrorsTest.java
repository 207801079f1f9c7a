/*
 * Makes OneSDK's next order fail with each error in turn and checks the screen each one opens and
 * what the engine's Pay results then hold. The failures come from ServerStandIn.failNextOrder or
 * from an unreachable order path with no network. A guest login comes first, because pay is
 * refused before login. Sent messages are cleared between stages so LoginSteps.pays() starts from
 * empty. Inside the limit loop they are not cleared, so the i-th result lines up with the i-th
 * code.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

import host.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

/**
 * The errors OneSDK's order request can end with, each on its own screen and result to the engine;
 * then an order whose optional verification page is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkDoPaymentErrorsTest {

    @Test
    public void orderErrorsTakeTheirOwnPaths() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.guestLogin(host);
        UnityPlayer.clearSentMessages();

        ServerStandIn.failNextOrder(1055, "{\"titleText\":\"充值关闭\",\"buttonText\":\"好的\",\"dialogText\":\"本渠道暂停充值\"}");
        LoginSteps.pay(host, "o3");
        // The data of code 1055 is a JSON object whose title, text and button make up the dialog;
        // closing it sends no Pay result.
        assertEquals(List.of("充值关闭", "本渠道暂停充值", "好的"), host.texts());
        host.tap("好的");
        assertEquals(List.of(), LoginSteps.pays());

        String[] limits = {"month", "single", ""};
        for (int i = 0; i < limits.length; i++) {
            ServerStandIn.failNextOrder(1056 + i, "limit " + i);
            LoginSteps.pay(host, "o4" + i);
            // Codes 1056, 1057 and 1058 open a web page whose dataType is month, single and empty,
            // in that order; for example, i = 1 fails with 1057 and expects dataType=single.
            assertTrue(LoginSteps.page(host).contains("type=paylimit&age=-1&dataType=" + limits[i] + "&"));
            host.back();
            assertEquals("1 " + (1056 + i) + "&limit " + i, LoginSteps.pays().get(i));
        }
        UnityPlayer.clearSentMessages();

        ServerStandIn.failNextOrder(1059, "local");
        LoginSteps.pay(host, "o5");
        assertTrue(host.texts().contains("根据国家相关规定，未完成实名认证或未成年的账号，充值金额受到限制。"));
        host.tap("我知道了");
        assertEquals(List.of("1 1059&local"), LoginSteps.pays());

        UnityPlayer.clearSentMessages();
        ServerStandIn.setUnreachable("/onesdk/genOnesdkOrderId");
        ConnectivityManager network = (ConnectivityManager) host.main().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network and the order path unreachable, the order ends with one result
        // starting "1 1001&"; the saved NetworkInfo is put back before the last order.
        shadowOf(network).setActiveNetworkInfo(null);
        LoginSteps.pay(host, "o6");
        ServerStandIn.setUnreachable(null);
        assertTrue(host.texts().contains("我知道了"));
        assertEquals(1, LoginSteps.pays().size());
        assertTrue(LoginSteps.pays().get(0).startsWith("1 1001&"));
        host.tap("我知道了");

        // verification is not mandatory here: closing its page goes on to the pay dialog
        shadowOf(network).setActiveNetworkInfo(connected);
        LoginSteps.pay(host, "o7");
        host.tap("close_card_verify_iv");
        host.tap("退出");
        assertTrue(host.texts().contains("选择支付方式"));
        assertNull(ServerStandIn.lastRequest("/game_sdk/verify/"));
    }
}
