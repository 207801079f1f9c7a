/*
 * Robolectric test of the before- and after-login H5 popups. ServerStandIn offers both pages, the
 * game activity starts, an SMS login runs through LoginSteps and a second login is started from
 * the game. Shown dialogs count as popups when their content is a WebView, and server requests are
 * counted per popup endpoint.
 */
package com.baidu.mgame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity;
import com.pelviria.bridetra.jrtt.LoginSteps;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class H5PopupTest {

    private static final String BEFORE = "http://www.app.example/before.html";
    private static final String AFTER = "http://www.app.example/notice.html";

    /** The dialogs shown so far that hold a web page, oldest first. */
    private static List<Dialog> webDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        // Only dialogs whose first content child is a WebView are counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (content(dialog) instanceof WebView) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private static View content(Dialog dialog) {
        // The first child of the content frame is the view the dialog set as its content.
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String page(Dialog dialog) {
        return shadowOf((WebView) content(dialog)).getLastLoadedUrl();
    }

    /**
     * The before-login popup opens on the game's activity when the login starts, the after-login one
     * over the game once the user is known; with frequency 1 neither opens again at the next login.
     */
    @Test
    public void popupsOpenAroundLoginOncePerFrequency() throws Exception {
        ServerStandIn.setPopup("showH5BeforeWindow", 3, 1, BEFORE);
        ServerStandIn.setPopup("showH5AfterWindow", 7, 1, AFTER);
        Host host = Host.start(CustomUnityPlayerActivity.class);
        assertEquals(1, webDialogs().size());
        // The dialog's context unwraps to the game activity, so the popup was opened on it.
        assertSame(host.main(), ((ContextWrapper) webDialogs().get(0).getContext()).getBaseContext());
        assertEquals(BEFORE, page(webDialogs().get(0)));

        LoginSteps.tap(host, "我已阅读并同意");
        LoginSteps.tap(host, "手机号登录");
        LoginSteps.smsLogin(host, "13800000006");
        // The answer of awaitLogin holds the uid before its first "|".
        String uid = LoginSteps.awaitLogin(host, 1).split("\\|")[0];
        assertEquals(AFTER, LoginSteps.page(host));
        // The after-login popup is requested with the logged-in user's id.
        assertEquals(uid, ServerStandIn.lastRequest("/onesdk/pop/showH5AfterWindow").params.get("userId"));

        ((CustomUnityPlayerActivity) host.main()).SDK_doLogin();
        host.settle();
        host.waitFor(1500);
        LoginSteps.awaitLogin(host, 2);
        // Each popup is requested again at the second login, yet the web dialog count stays at
        // two, so neither is shown again.
        assertEquals(2, ServerStandIn.requests("/onesdk/pop/showH5BeforeWindow").size());
        assertEquals(2, ServerStandIn.requests("/onesdk/pop/showH5AfterWindow").size());
        assertEquals(2, webDialogs().size());
    }
}
