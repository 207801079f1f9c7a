package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/** Steps the login job tests share: the SMS code login on the login screens and what the engine received. */
final class LoginSteps {

    private LoginSteps() {
    }

    /**
     * Taps the view with this text or id name once the top screen shows it: a settle can end before
     * a network answer arrives, so steps after one wait for what they need.
     */
    static void tap(Host host, String text) {
        for (int i = 0; i < 50 && !host.texts().contains(text) && host.view(text) == null; i++) {
            host.settle();
        }
        host.tap(text);
    }

    /** Types into the field with this id name once the top screen shows it. */
    static void type(Host host, String idName, String text) {
        awaitView(host, idName);
        host.type(idName, text);
    }

    /** Settles until the top screen shows a view with this id name; returns it. */
    static View awaitView(Host host, String idName) {
        for (int i = 0; i < 50 && host.view(idName) == null; i++) {
            host.settle();
        }
        assertNotNull(idName + " not on " + host.texts(), host.view(idName));
        return host.view(idName);
    }

    /** Settles until the stand-in has sent a code to this phone; returns it. */
    static String awaitSmsCode(Host host, String phone) {
        for (int i = 0; i < 50 && ServerStandIn.smsCode(phone) == null; i++) {
            host.settle();
        }
        return ServerStandIn.smsCode(phone);
    }

    /** Types the phone, asks for a code, types the code the stand-in sent and logs in (SMS page). */
    static void smsLogin(Host host, String phone) {
        type(host, "tt_sms_login_phone_input", phone);
        tap(host, "tt_sms_login_resend_btn_rl");
        type(host, "tt_sms_login_code_input", awaitSmsCode(host, phone));
        tap(host, "tt_sms_login_enter_btn");
    }

    /** The data ("uid|token") of every successful Login message the engine received, oldest first. */
    static List<String> logins() throws Exception {
        List<String> logins = new ArrayList<>();
        for (String[] sent : UnityPlayer.getSentMessages()) {
            JSONObject message = new JSONObject(sent[2]);
            if ("Login".equals(message.getString("callbackType")) && message.getInt("code") == 0) {
                logins.add(message.getString("data"));
            }
        }
        return logins;
    }

    /** Settles until the engine has received its count-th login result; returns it. */
    static String awaitLogin(Host host, int count) throws Exception {
        for (int i = 0; i < 50 && logins().size() < count; i++) {
            host.settle();
        }
        assertEquals(count, logins().size());
        return logins().get(count - 1);
    }

    /**
     * The engine's result is the uid the OneSDK server checked for a user of this type and a token;
     * the game screen is back on top with the float icon on it.
     */
    static String assertLoggedIn(Host host, String result, int userType) {
        ServerStandIn.Request check = ServerStandIn.lastRequest("/onesdk/loginProxy");
        String[] parts = result.split("\\|");
        assertEquals(2, parts.length);
        assertEquals(check.params.get("uid"), parts[0]);
        assertTrue(parts[1].length() > 0);
        assertTrue(check.params.get("Special_json").contains("\"user_type\":" + userType));
        assertSame(host.main(), host.top());
        assertNotNull(host.view("icon"));
        return parts[0];
    }

    /** Settles until the top screen shows this text; fails if it does not. */
    static void awaitText(Host host, String text) {
        for (int i = 0; i < 50 && !host.texts().contains(text); i++) {
            host.settle();
        }
        assertTrue(text + " not in " + host.texts(), host.texts().contains(text));
    }

    /** Settles until the latest toast says this; fails if it does not. */
    static void awaitToast(Host host, String text) {
        for (int i = 0; i < 50 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            host.settle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Settles until some window of the app shows this text; fails if none does. */
    static void awaitShown(Host host, String text) {
        for (int i = 0; i < 50 && !shownTexts().contains(text); i++) {
            host.settle();
        }
        assertTrue(text + " not in " + shownTexts(), shownTexts().contains(text));
    }

    /** Texts of all visible TextViews in all windows (popups on the application context too). */
    private static List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
