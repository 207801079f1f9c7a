package com.baidu.mgame.onesdk.manager;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.baidu.mgame.onesdk.OneSDK;
import com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity;
import com.pelviria.bridetra.jrtt.LoginSteps;

import host.Host;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PreventAddictionManagerTest {

    /**
     * ID number whose birth year is the current year minus age, so idNo(12) gives a birth year 12
     * years back.
     */
    private static String idNo(int age) {
        return "110101" + (Calendar.getInstance().get(Calendar.YEAR) - age) + "01010018";
    }

    /**
     * With the server asking for a forced check: a guest without a real name gets the verification
     * page after login; once real-named as a minor, the game state starts the play-time count and the
     * time-limit page opens when the allowed time is used up; an adult gets neither. The older
     * heartbeat reports 0 s at once and 180 s each period after.
     */
    @Test
    public void loginChecksRealNameAndLimitsMinors() throws Exception {
        // A forced check makes the page carry isForce=1.
        ServerStandIn.setVerifyRequired(true);
        Host host = Host.start(CustomUnityPlayerActivity.class);
        String uid = LoginSteps.guestLogin(host);
        assertEquals(uid, ServerStandIn.lastRequest("/onesdk/getIdentityInfo").params.get("uid"));
        Uri page = Uri.parse(LoginSteps.page(host));
        assertEquals("authenticate", page.getQueryParameter("type"));
        assertEquals("1", page.getQueryParameter("isForce"));
        assertEquals(uid, page.getQueryParameter("uid"));

        ServerStandIn.setIdNo(uid, idNo(12));
        CustomUnityPlayerActivity game = (CustomUnityPlayerActivity) host.main();
        game.SDK_doLogin();
        host.settle();
        // Gives the login time to send the game state request.
        host.waitFor(2000);
        assertEquals(uid, ServerStandIn.lastRequest("/onesdk/getGameState").params.get("uid"));
        // After 5300 s the page is still the earlier verification page, so the minor's allowed
        // time has not run out.
        host.waitFor(5300 * 1000L);
        assertEquals("authenticate", Uri.parse(LoginSteps.page(host)).getQueryParameter("type"));
        // 200 s more, 5500 s in all, crosses the allowed time; the limit lies between 5300 and
        // 5500 s.
        host.waitFor(200 * 1000L);
        page = Uri.parse(LoginSteps.page(host));
        assertEquals("timelimit", page.getQueryParameter("type"));
        assertEquals("", page.getQueryParameter("dataType"));

        ServerStandIn.setIdNo(uid, idNo(30));
        // Counted before the adult login so that any new game state request or dialog shows up
        // below.
        int gameStates = ServerStandIn.requests("/onesdk/getGameState").size();
        int dialogs = ShadowDialog.getShownDialogs().size();
        game.SDK_doLogin();
        host.settle();
        host.waitFor(2000);
        // One identity lookup per login: the guest login and the two SDK_doLogin calls.
        assertEquals(3, ServerStandIn.requests("/onesdk/getIdentityInfo").size());
        // 6000 s is past the minor limit, yet the adult gets no count and no dialog.
        host.waitFor(6000 * 1000L);
        assertEquals(gameStates, ServerStandIn.requests("/onesdk/getGameState").size());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The heartbeat reports 0 at once and 180 after one 180 s period, giving two reports.
        OneSDK.getInstance().startHeart();
        host.settle();
        host.waitFor(180 * 1000L);
        List<ServerStandIn.Request> reports = ServerStandIn.requests("/onesdk/reportGameDuration");
        assertEquals(2, reports.size());
        assertEquals("0", reports.get(0).params.get("duration"));
        assertEquals("180", reports.get(1).params.get("duration"));
    }
}
