package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.baidu.mgame.onesdk.OneSDK;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.unity3d.player.UnityPlayer;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

/**
 * The engine's SDK_doPayment, from OneSDK's order to the pay result the engine receives. The
 * methods run in name order: the first finds nobody logged in, the second logs in by SMS, and the
 * last starts with the game SDK's automatic login of that user.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkDoPaymentTest {
    private static final String PHONE = "13800000001";
    private static final String ORDER_ID = "/onesdk/genOnesdkOrderId";

    @Before
    public void setUp() {
        OneSDK.resetInstance();
        UnityPlayer.clearSentMessages();
    }

    @Test
    public void a_payBeforeLoginIsRefused() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        pay(host, "o0");

        assertEquals(List.of("1 -1&not login"), pays());
        assertNull(ServerStandIn.lastRequest(ORDER_ID));
    }

    @Test
    public void b_payGoesThroughOrderVerificationAndPayDialogToUnpaidOrCancelled() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        host.tap("我已阅读并同意");
        host.tap("手机号登录");
        host.type("tt_sms_login_phone_input", PHONE);
        host.tap("发送验证码");
        host.type("tt_sms_login_code_input", ServerStandIn.smsCode(PHONE));
        host.tap("登录");
        waitForLogin(host);
        ServerStandIn.giveCoupon(PHONE, 77, 1.5, "新人券", 3);
        UnityPlayer.clearSentMessages();

        pay(host, "o1");
        String number = ServerStandIn.order("o1").number;
        String synced = "10 " + new JSONObject().put("oneSDKTradeNo", number).put("gameTradeNo", "o1");
        assertEquals(List.of(synced), pays());
        assertEquals(MobileActivity.class, host.top().getClass());
        host.type("name_input", "张三");
        host.type("card_id_input", "110105194912310021");
        host.tap("提交认证");
        assertTrue(host.texts().contains("请填写正确的姓名和身份证号"));
        assertNull(ServerStandIn.lastRequest("/game_sdk/verify/"));
        host.type("card_id_input", "11010519491231002X");
        host.tap("提交认证");
        assertEquals("11010519491231002X", ServerStandIn.lastRequest("/game_sdk/verify/").params.get("id_no"));

        assertEquals(number, ServerStandIn.lastRequest("/game_sdk/trade/ways").params.get("out_trade_no"));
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
        assertEquals(List.of(number, "600", "2", "77"), List.of(order.params.get("out_trade_no"),
                order.params.get("total_amount"), order.params.get("way"), order.params.get("coupon_no")));
        assertEquals("unpaid", ServerStandIn.order(number).state);
        assertEquals(List.of(synced, "1 -2&unpaid"), pays());

        UnityPlayer.clearSentMessages();
        pay(host, "o2");
        assertTrue(host.texts().contains("选择支付方式"));
        host.tap("close");
        host.tap("放弃支付");
        assertEquals("3 支付已取消", pays().get(1));
        assertEquals(2, pays().size());
    }

    @Test
    public void c_orderErrorsTakeTheirOwnPaths() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        waitForLogin(host);
        UnityPlayer.clearSentMessages();

        ServerStandIn.failNextOrder(1055, "{\"titleText\":\"充值关闭\",\"buttonText\":\"好的\",\"dialogText\":\"本渠道暂停充值\"}");
        pay(host, "o3");
        assertEquals(List.of("充值关闭", "本渠道暂停充值", "好的"), host.texts());
        host.tap("好的");
        assertEquals(List.of(), pays());

        String[] limits = {"month", "single", ""};
        for (int i = 0; i < limits.length; i++) {
            ServerStandIn.failNextOrder(1056 + i, "limit " + i);
            pay(host, "o4" + i);
            assertTrue(limitPage(host).contains("type=paylimit&age=-1&dataType=" + limits[i] + "&"));
            host.back();
            assertEquals("1 " + (1056 + i) + "&limit " + i, pays().get(i));
        }
        UnityPlayer.clearSentMessages();

        ServerStandIn.failNextOrder(1059, "local");
        pay(host, "o5");
        assertTrue(host.texts().contains("根据国家相关规定，未完成实名认证或未成年的账号，充值金额受到限制。"));
        host.tap("我知道了");
        assertEquals(List.of("1 1059&local"), pays());

        UnityPlayer.clearSentMessages();
        ServerStandIn.setUnreachable(ORDER_ID);
        shadowOf((ConnectivityManager) host.main().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pay(host, "o6");
        ServerStandIn.setUnreachable(null);
        assertTrue(host.texts().contains("我知道了"));
        assertEquals(1, pays().size());
        assertTrue(pays().get(0).startsWith("1 1001&"));
    }

    private static void pay(Host host, String orderNo) {
        ((CustomUnityPlayerActivity) host.main()).SDK_doPayment("6", "p1", "Gold", orderNo, "ext");
        host.settle();
    }

    /** The game SDK's login, typed or automatic, ends with OneSDK's login result to the engine. */
    private static void waitForLogin(Host host) throws Exception {
        for (int i = 0; i < 100 && !sent("Login"); i++) {
            host.waitFor(200);
        }
        assertTrue(sent("Login"));
    }

    private static boolean sent(String callbackType) throws Exception {
        for (String[] message : UnityPlayer.getSentMessages()) {
            if (callbackType.equals(new JSONObject(message[2]).getString("callbackType"))) {
                return true;
            }
        }
        return false;
    }

    /** The pay results the engine received, as "code data". */
    private static List<String> pays() throws Exception {
        List<String> pays = new ArrayList<>();
        for (String[] message : UnityPlayer.getSentMessages()) {
            JSONObject json = new JSONObject(message[2]);
            if ("Pay".equals(json.getString("callbackType"))) {
                pays.add(json.getInt("code") + " " + json.getString("data"));
            }
        }
        return pays;
    }

    private static String limitPage(Host host) {
        for (View view : host.views()) {
            if (view instanceof WebView) {
                return shadowOf((WebView) view).getLastLoadedUrl();
            }
        }
        return "";
    }
}
