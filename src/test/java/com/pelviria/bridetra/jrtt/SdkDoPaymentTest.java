/*
 * Follows SDK_doPayment for one phone account. Before login it is refused and no order request is
 * made. After login, order o1 goes through the verification page, the coupon choice and the pay
 * dialog to an unpaid direct_pay, and order o2 is given up from the pay dialog. Each step is
 * checked both on screen and in the Pay messages the engine received. That list is cleared before
 * each order, so it holds only that order's results.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ss.union.login.sdk.activity.MobileActivity;
import com.unity3d.player.UnityPlayer;

import host.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

/** The engine's SDK_doPayment, from OneSDK's order to the pay result the engine receives. */
@RunWith(RobolectricTestRunner.class)
public class SdkDoPaymentTest {
    /**
     * Also the key under which giveCoupon stores the coupon, so it must match the phone that logs
     * in.
     */
    private static final String PHONE = "13800000001";

    /**
     * Refused before login; after it, through the order, the verification (a failed request lets it
     * be sent again) and the pay dialog to unpaid, or cancelled.
     */
    @Test
    public void payIsRefusedBeforeLoginThenGoesThroughOrderVerificationAndPayDialog() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        LoginSteps.pay(host, "o0");
        assertEquals(List.of("1 -1&not login"), LoginSteps.pays());
        assertNull(ServerStandIn.lastRequest("/onesdk/genOnesdkOrderId"));

        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "手机号登录");
        LoginSteps.smsLogin(host, PHONE);
        LoginSteps.awaitLogin(host, 1);
        ServerStandIn.giveCoupon(PHONE, 77, 1.5, "新人券", 3);
        UnityPlayer.clearSentMessages();

        LoginSteps.pay(host, "o1");
        String number = ServerStandIn.order("o1").number;
        // Code 10 carries both trade numbers as JSON and arrives right after the order is made,
        // before any user step.
        String synced = "10 " + new JSONObject().put("oneSDKTradeNo", number).put("gameTradeNo", "o1");
        assertEquals(List.of(synced), LoginSteps.pays());
        assertEquals(MobileActivity.class, host.top().getClass());
        host.type("name_input", "张三");
        host.type("card_id_input", "110105194912310021");
        host.tap("提交认证");
        // The first card number is rejected on the page itself, so no verify request is sent.
        assertTrue(host.texts().contains("请填写正确的姓名和身份证号"));
        assertNull(ServerStandIn.lastRequest("/game_sdk/verify/"));
        host.type("card_id_input", "11010519491231002X");
        ServerStandIn.setUnreachable("/game_sdk/verify/");
        host.tap("提交认证");
        ServerStandIn.setUnreachable(null);
        LoginSteps.awaitToast(host, "认证失败，请稍后重试");
        // The failed verify request must not leave the loading text showing, so the same button
        // can be tapped again.
        assertFalse(host.texts().contains("加载中…"));
        host.tap("提交认证");
        assertEquals("11010519491231002X", ServerStandIn.lastRequest("/game_sdk/verify/").params.get("id_no"));

        assertEquals(number, ServerStandIn.lastRequest("/game_sdk/trade/ways").params.get("out_trade_no"));
        // 6.00 is the order price and 1.50 the coupon amount given above; 4.50 is 6.00 minus 1.50.
        assertTrue(host.texts().containsAll(List.of("选择支付方式", "Gold", "4.50", "6.00", "1.50", "支付宝")));
        host.tap("preferential_price_view");
        assertTrue(host.texts().containsAll(List.of("选择优惠券", "新人券", "3天后过期")));
        host.tap("新人券");
        host.back();
        assertTrue(host.texts().containsAll(List.of("选择支付方式", "6.00", "1 张可用")));
        host.tap("close");
        assertTrue(host.texts().contains("支付还没有完成，确定要放弃吗？"));
        host.tap("继续支付");
        assertTrue(host.texts().containsAll(List.of("选择支付方式", "4.50")));
        host.tap("确认支付");

        ServerStandIn.Request order = ServerStandIn.lastRequest("/game_sdk/trade/direct_pay");
        // total_amount is the 6 yuan in fen (6 × 100 = 600), and coupon_no is the 77 passed to
        // giveCoupon.
        assertEquals(List.of(number, "600", "2", "77"), List.of(order.params.get("out_trade_no"),
                order.params.get("total_amount"), order.params.get("way"), order.params.get("coupon_no")));
        assertEquals("unpaid", ServerStandIn.order(number).state);
        assertEquals(List.of(synced, "1 -2&unpaid"), LoginSteps.pays());

        UnityPlayer.clearSentMessages();
        LoginSteps.pay(host, "o2");
        assertTrue(host.texts().contains("选择支付方式"));
        host.tap("close");
        host.tap("放弃支付");
        // The cancel result is at index 1 because the order's code-10 result comes first.
        assertEquals("3 支付已取消", LoginSteps.pays().get(1));
        assertEquals(2, LoginSteps.pays().size());
    }
}
