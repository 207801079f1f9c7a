/*
 * Covers two steps of a payment: PayParams.parse turning a direct_pay answer into fields and a
 * string to verify, and SSPayManager.obtainSession choosing a session class by the answer's way
 * and mweb_url. The answer() helper builds these answers, always with the same tt_sign,
 * tt_sign_type and callback address. Session results reach the callback as "code:msg" strings in
 * one list, which also shows when handlePayResult delivered nothing. The SDK must be initialised
 * before sessions are obtained.
 */
package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.sdk.pay.Session.AliPaySession;
import com.ss.union.sdk.pay.Session.DialogPaySession;
import com.ss.union.sdk.pay.Session.InvalidSessionException;
import com.ss.union.sdk.pay.Session.PayParams;
import com.ss.union.sdk.pay.Session.PaySessionException;
import com.ss.union.sdk.pay.Session.QuickPaySession;
import com.ss.union.sdk.pay.Session.SSPaySession;
import com.ss.union.sdk.pay.Session.UnionPaySession;
import com.ss.union.sdk.pay.Session.WeChatH5PaySession;
import com.ss.union.sdk.pay.Session.WxPaySession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * How a direct_pay answer becomes pay parameters and a pay session, and that a session whose
 * answer is not signed by the provider's key never starts paying.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaySessionTest {
    /**
     * Each entry is the code and message joined by a colon, e.g. "-2:6001".
     */
    private final List<String> results = new ArrayList<>();
    private final SSPayCallback callback = new SSPayCallback() {
        @Override
        public void onPayResult(int code, String msg) {
            results.add(code + ":" + msg);
        }
    };

    /** A direct_pay answer; tradeInfo holds trade_info's extra keys and values, e.g. "way", 2. */
    private static String answer(String sign, String mwebUrl, Object... tradeInfo) throws Exception {
        JSONObject ti = new JSONObject().put("tt_sign", "c2lnbg==").put("tt_sign_type", "RSA")
                .put("call_back_url", "https://game.example/cb");
        // tradeInfo alternates key and value, so an odd length fails at i + 1 and a non-String key
        // fails the cast.
        for (int i = 0; i < tradeInfo.length; i += 2) {
            ti.put((String) tradeInfo[i], tradeInfo[i + 1]);
        }
        // Every answer carries the same url and prepayid; only sign and mweb_url vary per call.
        JSONObject sdk = new JSONObject().put("sign", sign).put("url", "alipay-order").put("prepayid", "p1")
                .put("mweb_url", mwebUrl);
        return new JSONObject().put("message", "success")
                .put("data", new JSONObject().put("sdk_info", sdk).put("trade_info", ti)).toString();
    }

    @Test
    public void payParamsReadTheAnswerAndBuildTheStringToVerify() throws Exception {
        PayParams p = PayParams.parse(answer("s1", "", "way", 2, "Out_Trade_No", "o1"));
        assertEquals("s1", p.sign);
        assertEquals("alipay-order", p.url);
        assertEquals("c2lnbg==", p.ttSign);
        assertEquals("RSA", p.ttSignType);
        assertEquals(2, p.way);
        // The string to verify joins trade_info's keys, lower-cased (Out_Trade_No becomes
        // out_trade_no) and in alphabetical order, with sdk_info's sign; tt_sign and tt_sign_type
        // are left out.
        assertEquals("call_back_url=https://game.example/cb&out_trade_no=o1&sign=s1&way=2", p.signString);

        // An answer without a way reads as way 1.
        assertEquals(1, PayParams.parse(answer("s1", "")).way);

        // For way 4 the sign field holds a JSON object, and its tn and mode are read out.
        PayParams union = PayParams.parse(answer("{\"tn\":\"t9\",\"mode\":\"00\"}", "", "way", 4));
        assertEquals("t9", union.tn);
        assertEquals("00", union.mode);

        // Text that is not complete JSON does not throw: rawJson keeps it, and the other fields
        // stay null or 0.
        PayParams broken = PayParams.parse("{\"data\":");
        assertEquals("{\"data\":", broken.rawJson);
        assertNull(broken.sign);
        assertNull(broken.signString);
        assertEquals(0, broken.way);
    }

    @Test
    public void theSessionFollowsThePayWayAndAnUnsignedAnswerNeverPays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SsGameApi.init(app, new TTGameConfig.Builder().buildClientKeyForTouTiao("ck")
                .buildPayKeyForTouTiao("pk").buildClientKeyForDouYin("dyk").build());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SSPayManager pay = SSPayManager.getInstance();

        // Way 1 splits on mweb_url: a non-empty value gives the H5 session, an empty one gives the
        // app session, and a missing way behaves as 1.
        assertTrue(pay.obtainSession(game, answer("s", "https://wx.example/h5", "way", 1), callback) instanceof WeChatH5PaySession);
        assertTrue(pay.obtainSession(game, answer("s", "", "way", 1), callback) instanceof WxPaySession);
        assertTrue(pay.obtainSession(game, answer("s", ""), callback) instanceof WxPaySession);
        assertTrue(pay.obtainSession(game, answer("s", "", "way", 4), callback) instanceof UnionPaySession);
        assertTrue(pay.obtainSession(game, answer("s", "", "way", 5), callback) instanceof QuickPaySession);
        assertTrue(pay.obtainSession(game, answer("s", "", "way", 6), callback) instanceof DialogPaySession);
        // A null activity gives no session rather than an exception.
        assertNull(pay.obtainSession(null, answer("s", "", "way", 2), callback));
        // Ways 0, 3 and 7 have no session class and throw InvalidSessionException.
        for (int way : new int[] {0, 3, 7}) {
            try {
                pay.obtainSession(game, answer("s", "", "way", way), callback);
                fail("way " + way + " has no session");
            } catch (InvalidSessionException expected) {
            }
        }

        pay.obtainSession(game, answer("s", "", "way", 5), callback);
        Intent payResult = new Intent().putExtra("pay_result", "6001");
        // The first result is handled and delivered as -2, with the provider's code as the
        // message; the second finds no session waiting and returns false.
        assertTrue(pay.handlePayResult(payResult));
        assertFalse(pay.handlePayResult(payResult));
        assertEquals(List.of("-2:6001"), results);

        SSPaySession ali = pay.obtainSession(game, answer("s", "", "way", 2), callback);
        assertTrue(ali instanceof AliPaySession);
        try {
            // pay rejects the answer because tt_sign is not the provider's signature of the string
            // to verify, and the exception carries the error_param string resource.
            ali.pay(600);
            fail("an answer not signed by the provider's key must not pay");
        } catch (PaySessionException e) {
            assertEquals(app.getResources().getIdentifier("error_param", "string", app.getPackageName()),
                    e.getErrorResId());
        }
        // The rejected session never started a payment, so there is no result to handle and the
        // callback list is unchanged.
        assertFalse(pay.handlePayResult(payResult));
        assertEquals(List.of("-2:6001"), results);
    }
}
