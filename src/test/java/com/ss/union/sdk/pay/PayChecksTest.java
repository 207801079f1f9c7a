package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelviria.bridetra.jrtt.LoginSteps;
import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.LoginInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ServerStandIn;

/**
 * SSPayManager.handlePay's own checks of a pay request from the game: each bad request ends with its
 * code before anything is sent to the pay server; a good one is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayChecksTest {
    private static final String TRADE_WAYS = "/game_sdk/trade/ways";
    /**
     * Codes and messages grow together in callback order, so index i of each list belongs to the
     * same result.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final SSPayCallback callback = new SSPayCallback() {
        @Override
        public void onPayResult(int code, String msg) {
            codes.add(code);
            messages.add(msg);
        }
    };

    @Test
    public void badRequestsEndWithTheirCodeAndNoOrderRequest() throws Exception {
        ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        SsGameApi.init(app, new TTGameConfig.Builder().buildClientKeyForTouTiao("ck")
                .buildPayKeyForTouTiao("pk").buildClientKeyForDouYin("dyk").build());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LoginInfo user = LoginSteps.user("o5", 5L, 12);
        // Marks the user verified before it is pushed as the refreshed user, so these checks run
        // for a logged-in, verified player.
        user.hasVerified = 1;
        SpipeData.instance().onUserInfoRefreshed(user);
        idle();

        // 64 characters is the longest trade number accepted: 64 passes in the good request below,
        // while 65 ends with 104.
        String tradeNo64 = repeat('n', 64);
        SsGameApi.pay(game, new PayRequestData("", 600, "Gold"), callback);
        SsGameApi.pay(game, new PayRequestData("o1", 0, "Gold"), callback);
        SsGameApi.pay(game, new PayRequestData("o1", 600, ""), callback);
        SsGameApi.pay(game, null, callback);
        SsGameApi.pay(null, new PayRequestData("o1", 600, "Gold"), callback);
        SsGameApi.pay(game, new PayRequestData(tradeNo64 + "n", 600, "Gold"), callback);
        SsGameApi.pay(game, new PayRequestData(tradeNo64, 600, repeat('s', 129)), callback);
        // With no callback this request reports nothing, which is why eight calls yield seven
        // codes.
        SsGameApi.pay(game, new PayRequestData("o1", 600, "Gold"), null);
        idle();

        // Five 103s for the empty trade number, zero amount, empty subject, null request and null
        // activity; 104 for the 65-character trade number; 105 for the 129-character subject.
        assertEquals(List.of(103, 103, 103, 103, 103, 104, 105), codes);
        String empty = game.getString(app.getResources().getIdentifier("pay_result_param_empty", "string",
                app.getPackageName()));
        assertEquals(empty, messages.get(0));
        // The null-activity case ends with an empty message, unlike the param-empty text of the
        // first case.
        assertEquals("", messages.get(4));
        assertNull(ServerStandIn.lastRequest(TRADE_WAYS));

        // Both fields sit exactly at their limits (64 and 128 characters), so this request passes
        // the checks and goes out.
        SsGameApi.pay(game, new PayRequestData(tradeNo64, 600, repeat('s', 128)), callback);
        for (int i = 0; i < 1500 && ServerStandIn.lastRequest(TRADE_WAYS) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(ServerStandIn.lastRequest(TRADE_WAYS));
        // The trade number reaches the server unchanged as out_trade_no.
        assertEquals(tradeNo64, ServerStandIn.lastRequest(TRADE_WAYS).params.get("out_trade_no"));

        // An order error after the game's callback is gone ends quietly.
        PayRequestData failed = new PayRequestData("o1", 600, "Gold");
        failed.setErrorCode(109);
        // Nothing from this step reaches the test callback: the codes list checked below gains
        // only the valid request's result.
        new PayOrderTask(game, null, null).handleResult(failed);

        // A login for an older payment fails after a newer payment started: the newer one still
        // gets its result (the server knows neither token: 1).
        for (int i = 0; i < 1500 && codes.size() == 7; i++) {
            Thread.sleep(10);
            idle();
        }
        // The eighth code, 1, is the result of the valid request sent above; the wait loop stops
        // as soon as it arrives.
        assertEquals(List.of(103, 103, 103, 103, 103, 104, 105, 1), codes);
        List<Integer> older = new ArrayList<>();
        List<Integer> newer = new ArrayList<>();
        SSPayManager pay = SSPayManager.getInstance();
        pay.setAccessToken("");
        pay.handlePay(game, new PayRequestData("o2", 600, "Gold"), (code, msg) -> older.add(code));
        pay.setAccessToken("t-unknown");
        pay.handlePay(game, new PayRequestData("o3", 600, "Gold"), (code, msg) -> newer.add(code));
        // Request code 2 with result 1000 and an error extra plays back the failed login.
        GameSdkManager.getInstance().onActivityResult(2, 1000, new Intent().putExtra("error", "login failed"));
        // Checked without idling: the older payment's -2 is delivered inside onActivityResult, and
        // exactly once.
        assertEquals(List.of(-2), older);
        for (int i = 0; i < 1500 && newer.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The newer payment still ends with exactly one result, 1, so the failed login did not
        // cancel it.
        assertEquals(List.of(1), newer);
    }

    /**
     * Builds c repeated n times; an n of 0 or less gives an empty string.
     */
    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Runs every main-looper task already due; tasks delayed into the future stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
