package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ServerStandIn;

/**
 * Pay asked of the game SDK before anyone has logged in: the verification page comes first (nothing
 * stored says the user is verified); closing it, as verification is not mandatory, goes on to the
 * login page, and the login carries on into the pay dialog and the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsGameApiPayTest {

    @Test
    public void payBeforeLoginGoesThroughLoginFirst() throws Exception {
        ServerStandIn.start();
        SsGameApi.init(RuntimeEnvironment.getApplication(), new TTGameConfig.Builder().buildClientKeyForTouTiao("ck")
                .buildPayKeyForTouTiao("pk").buildClientKeyForDouYin("dyk").build());
        Host host = Host.start(Activity.class);
        final List<String> results = new ArrayList<>();
        SsGameApi.pay(host.main(), new PayRequestData("o9", 600, "Gold"), new SSPayCallback() {
            @Override
            public void onPayResult(int code, String msg) {
                results.add(code + " " + msg);
            }
        });
        host.settle();

        assertTrue(host.texts().contains("实名认证"));
        host.tap("close_card_verify_iv");
        host.tap("退出");
        assertEquals(MobileActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("选择登录方式"));
        assertNull(ServerStandIn.lastRequest("/game_sdk/trade/ways"));

        host.tap("我已阅读并同意");
        host.tap("手机号登录");
        host.type("tt_sms_login_phone_input", "13800000009");
        host.tap("发送验证码");
        host.type("tt_sms_login_code_input", ServerStandIn.smsCode("13800000009"));
        host.tap("登录");
        for (int i = 0; i < 100 && !host.texts().contains("选择支付方式"); i++) {
            host.waitFor(200);
        }
        assertEquals(host.main(), host.top());
        assertTrue(host.texts().containsAll(List.of("选择支付方式", "Gold", "6.00")));
        assertEquals("o9", ServerStandIn.lastRequest("/game_sdk/trade/ways").params.get("out_trade_no"));
        host.tap("确认支付");
        assertEquals(List.of("-2 unpaid"), results);
    }
}
