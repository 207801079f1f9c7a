package com.ss.union.login.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;

import com.pelviria.bridetra.jrtt.LoginSteps;
import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.LogoutCallback;
import com.ss.union.login.sdk.model.LoginInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ServerStandIn;

/**
 * The login state SpipeData keeps in SharedPreferences: written on login, read back when the
 * account is switched or the SDK starts again, and cleared by a logout the server accepted or a
 * refresh that ends the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpipeDataTest {

    /**
     * Lets a lambda or method reference on AccountApi be handed to reply, which supplies the
     * handler.
     */
    private interface Request {
        void send(WeakHandler handler);
    }

    /** Sends one AccountApi request and waits for its reply on the main looper. */
    private static Object reply(Request request) throws Exception {
        final List<Message> replies = new ArrayList<>();
        // Keeps a copy because a dispatched Message may be recycled after the handler returns.
        WeakHandler.IHandler sink = msg -> replies.add(Message.obtain(msg));
        request.send(new WeakHandler(Looper.getMainLooper(), sink));
        // Polls up to 1500 times, 10 ms apart; if nothing came, replies.get(0) below throws and
        // the test fails.
        for (int i = 0; i < 1500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Only a success reply (what 10) is accepted; any other message fails here.
        assertEquals(10, replies.get(0).what);
        return replies.get(0).obj;
    }

    @Test
    public void loginStateIsSavedReadBackAndClearedByLogout() throws Exception {
        ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        SsGameApi.init(app, new TTGameConfig.Builder().buildClientKeyForTouTiao("ck")
                .buildPayKeyForTouTiao("pk").buildClientKeyForDouYin("dyk").build());
        SpipeData data = SpipeData.instance();
        GameSdkManager sdk = GameSdkManager.getInstance();
        assertFalse(sdk.isLoggedIn());

        // A guest login as MobileLoginSelectFragment makes it: visitor_login, then game_login.
        AccountApi api = new AccountApi(app);
        LoginInfo guest = ((AccountApi.VisitorLoginMessage) reply(api::visitorLogin)).userInfo;
        AccountApi.GameLoginMessage game = (AccountApi.GameLoginMessage) reply(
                h -> api.gameLogin(h, 0L, 14, guest.accessToken, guest.openId, 10, 1));
        // Copies game_login's fields into the visitor LoginInfo, so the saved state holds what
        // both replies returned.
        guest.userId = game.userId;
        guest.loginId = game.loginId;
        guest.authLevel = game.loginType;
        guest.hasVerified = game.hasVerified;
        data.onUserInfoRefreshed(guest);
        idle();
        // Each user has a file named by the open id, "_" and SETTING_SP.
        SharedPreferences saved = app.getSharedPreferences(guest.openId + "_" + SpipeData.SETTING_SP, 0);
        assertTrue(saved.getBoolean("is_login", false));
        assertEquals(guest.accessToken, saved.getString(SpipeData.KEY_ACCESS_TOKEN, null));
        assertEquals(game.loginId, saved.getString("login_id", null));
        assertEquals(guest.openId, app.getSharedPreferences(SpipeData.USERS_SP, 0)
                .getString(SpipeData.KEY_LAST_LOGIN_UID, null));

        // Another account logs in, then the player switches back to the guest.
        data.onUserInfoRefreshed(LoginSteps.user("open-other", 4242L, 12));
        assertEquals("open-other", data.getOpenId());
        data.loadData(app, guest.openId);
        // Both open ids stay known after the switch.
        assertEquals(Set.of(guest.openId, "open-other"), data.getUserIDs());
        assertTrue(data.isLogin());
        assertEquals(game.userId, data.getUserId());
        assertEquals(guest.accessToken, data.getAccessToken());
        assertEquals(game.loginId, data.getLogin_id());
        assertEquals(14, data.getUidType());
        // getLoginType reads back what was stored through authLevel from game_login's loginType.
        assertEquals(1, data.getLoginType());
        assertTrue(sdk.isLoggedIn());
        assertTrue(sdk.isAutoLogin());

        final List<String> logout = new ArrayList<>();
        sdk.logout(new LogoutCallback() {
            @Override
            public void onSuccess() {
                logout.add("ok");
            }

            @Override
            public void onFailure(HttpException e) {
                logout.add("failed");
            }
        });
        // Same polling as reply, here waiting for the logout callback.
        for (int i = 0; i < 1500 && logout.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(List.of("ok"), logout);
        assertFalse(data.isLogin());
        assertFalse(sdk.isLoggedIn());

        // Started again, the SDK reads the last user's file, which now says logged out.
        data.loadData(app, data.getMOpenID());
        assertEquals(guest.openId, data.getOpenId());
        assertFalse(data.isLogin());
        // A logged-out user's file reads back with login type -1.
        assertEquals(-1, data.getLoginType());
        assertFalse(sdk.isLoggedIn());
        assertFalse(sdk.isAutoLogin());

        // A refresh that ends a session (user type 12, no token) is saved in that user's own file.
        data.onUserInfoRefreshed(LoginSteps.user("open-other", 4242L, 12));
        LoginInfo ended = LoginSteps.user("open-other", 4242L, 12);
        // User type 12 with an empty access token is the refresh that ends the session.
        ended.accessToken = "";
        data.onUserInfoRefreshed(ended);
        // The default of true means a missing key would also fail; the file must hold false
        // explicitly.
        assertFalse(app.getSharedPreferences("open-other_" + SpipeData.SETTING_SP, 0).getBoolean("is_login", true));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
