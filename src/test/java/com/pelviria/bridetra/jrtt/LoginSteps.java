package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.baidu.mgame.onesdk.OneSDK;
import com.ss.union.login.sdk.model.LoginInfo;
import com.unity3d.player.UnityPlayer;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ServerStandIn;

/**
 * Steps the job tests share: waiting for the screens, the SMS code and guest logins on the login
 * screens, the engine's pay call, a restart of the program, what the engine received, and a user
 * as the game SDK keeps it.
 */
public final class LoginSteps {

    private LoginSteps() {
    }

    /**
     * Taps the view with this text or id name once the top screen shows it: a settle can end before
     * a network answer arrives, so steps after one wait for what they need.
     */
    public static void tap(Host host, String text) {
        // This waits at most 50 settles for either the text or the id name. After that the tap is
        // tried anyway.
        for (int i = 0; i < 50 && !host.texts().contains(text) && host.view(text) == null; i++) {
            host.settle();
        }
        host.tap(text);
    }

    /** Types into the field with this id name once the top screen shows it. */
    public static void type(Host host, String idName, String text) {
        awaitView(host, idName);
        host.type(idName, text);
    }

    /** Settles until the top screen shows a view with this id name; returns it. */
    public static View awaitView(Host host, String idName) {
        for (int i = 0; i < 50 && host.view(idName) == null; i++) {
            host.settle();
        }
        // The message lists the texts that were shown, so a failure tells which screen was up
        // instead.
        assertNotNull(idName + " not on " + host.texts(), host.view(idName));
        return host.view(idName);
    }

    /** Settles until the stand-in has sent a code to this phone; returns it. */
    public static String awaitSmsCode(Host host, String phone) {
        for (int i = 0; i < 50 && ServerStandIn.smsCode(phone) == null; i++) {
            host.settle();
        }
        // This is null if no code was sent within 50 settles.
        return ServerStandIn.smsCode(phone);
    }

    /** Types the phone, asks for a code, types the code the stand-in sent and logs in (SMS page). */
    public static void smsLogin(Host host, String phone) {
        type(host, "tt_sms_login_phone_input", phone);
        tap(host, "tt_sms_login_resend_btn_rl");
        type(host, "tt_sms_login_code_input", awaitSmsCode(host, phone));
        tap(host, "tt_sms_login_enter_btn");
    }

    /** The engine's results of this callbackType ("Login", "Pay", ...), oldest first, as "code data". */
    private static List<String> results(String callbackType) throws Exception {
        List<String> results = new ArrayList<>();
        for (String[] sent : UnityPlayer.getSentMessages()) {
            // The third item of each sent message is the JSON the engine received.
            JSONObject message = new JSONObject(sent[2]);
            if (callbackType.equals(message.getString("callbackType"))) {
                // For example, code 1 with data "1056&limit 0" gives "1 1056&limit 0".
                results.add(message.getInt("code") + " " + message.getString("data"));
            }
        }
        return results;
    }

    /** The data ("uid|token") of every successful Login message the engine received, oldest first. */
    public static List<String> logins() throws Exception {
        List<String> logins = new ArrayList<>();
        for (String result : results("Login")) {
            // Only code 0 counts as a success. For example, "0 123|abc" gives "123|abc".
            if (result.startsWith("0 ")) {
                logins.add(result.substring(2));
            }
        }
        return logins;
    }

    /** The pay results the engine received, as "code data", oldest first. */
    public static List<String> pays() throws Exception {
        return results("Pay");
    }

    /** The engine's SDK_doPayment of 6 yuan for this game order; settles. */
    public static void pay(Host host, String orderNo) {
        ((CustomUnityPlayerActivity) host.main()).SDK_doPayment("6", "p1", "Gold", orderNo, "ext");
        host.settle();
    }

    /** Logs in as a guest on the login page (agreement, 游客登录, 暂不绑定); returns the uid the engine received. */
    public static String guestLogin(Host host) throws Exception {
        // This waits for one more login than already received, so it also works after earlier
        // logins in the same test.
        int before = logins().size();
        tap(host, "我已阅读并同意");
        tap(host, "游客登录");
        tap(host, "暂不绑定");
        // split takes a regex, so "|" is escaped. The first part is the uid.
        return awaitLogin(host, before + 1).split("\\|")[0];
    }

    /** Settles until the engine has received its count-th login result; returns it. */
    public static String awaitLogin(Host host, int count) throws Exception {
        for (int i = 0; i < 50 && logins().size() < count; i++) {
            host.settle();
        }
        // The count must match exactly: an extra login fails as well as a missing one.
        assertEquals(count, logins().size());
        // count is 1-based.
        return logins().get(count - 1);
    }

    /**
     * The engine's result is the uid the OneSDK server checked for a user of this type and a token;
     * the game screen is back on top with the float icon on it.
     */
    public static String assertLoggedIn(Host host, String result, int userType) {
        ServerStandIn.Request check = ServerStandIn.lastRequest("/onesdk/loginProxy");
        String[] parts = result.split("\\|");
        // A "|" inside the uid or the token, or a missing part, fails here.
        assertEquals(2, parts.length);
        assertEquals(check.params.get("uid"), parts[0]);
        assertTrue(parts[1].length() > 0);
        // This is matched as text in the JSON, so the key is written with no space after the
        // colon.
        assertTrue(check.params.get("Special_json").contains("\"user_type\":" + userType));
        assertSame(host.main(), host.top());
        assertNotNull(host.view("icon"));
        return parts[0];
    }

    /** Settles until the top screen shows this text; fails if it does not. */
    public static void awaitText(Host host, String text) {
        for (int i = 0; i < 50 && !host.texts().contains(text); i++) {
            host.settle();
        }
        assertTrue(text + " not in " + host.texts(), host.texts().contains(text));
    }

    /** Settles until the latest toast says this; fails if it does not. */
    public static void awaitToast(Host host, String text) {
        // Only the latest toast counts: a matching toast followed by another one fails.
        for (int i = 0; i < 50 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            host.settle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Settles until some window of the app shows this text; fails if none does. */
    public static void awaitShown(Host host, String text) {
        for (int i = 0; i < 50 && !Host.shownTexts().contains(text); i++) {
            host.settle();
        }
        assertTrue(text + " not in " + Host.shownTexts(), Host.shownTexts().contains(text));
    }

    /** The address the web page on the top screen last loaded, or null if it shows none. */
    public static String page(Host host) {
        List<String> pages = host.pages();
        return pages.isEmpty() ? null : pages.get(0);
    }

    /**
     * Closes the program and starts it again with the same activity. OneSDK's instance would live on
     * in this JVM (with the activity it started with): it is dropped, so the start builds a new one
     * as the program's first start does.
     */
    public static Host restart(Host host) {
        // The old activity finishes and settles before the instance is cleared, and the clearing
        // comes before the new start, so the start finds none.
        host.main().finish();
        host.settle();
        ReflectionHelpers.setStaticField(OneSDK.class, "mInstance", null);
        // host.main() is the finished activity here; only its class is used.
        return Host.start(host.main().getClass());
    }

    /** A user as the game SDK keeps it after a login, with these ids; the other fields empty. */
    public static LoginInfo user(String openId, long userId, int userType) {
        LoginInfo user = new LoginInfo();
        // The token and loginId derive from openId. For example, openId "a" gives "t-a" and
        // "login-a".
        user.accessToken = "t-" + openId;
        user.userId = userId;
        user.openId = openId;
        user.userType = userType;
        user.loginId = "login-" + openId;
        // These fields are empty strings, not null.
        user.gameId = "";
        user.playerId = "";
        user.nickname = "";
        return user;
    }
}
