package com.ss.union.login.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.login.sdk.model.LoginInfo;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.common.applog.AppLog;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each login page MobileActivity opens inflates its layout and shows the views its fragment looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileActivityScreensTest {
    private Activity game;

    @Before
    public void setUp() throws InterruptedException {
        standin.ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_SMS",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ArticleHost.getInstance().startInit(app);
        for (int i = 0; i < 200 && StringUtils.isEmpty(AppLog.getDeviceId()); i++) {
            Thread.sleep(50);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the MobileActivity the game activity last started. */
    private MobileActivity openStarted() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MobileActivity.class.getName(), intent.getComponent().getClassName());
        MobileActivity activity = Robolectric.buildActivity(MobileActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static View shown(Activity activity, String id, String text) {
        View view = activity.findViewById(ResourcesId.inst().getId("id", id));
        assertTrue(id + " shown", view != null && view.isShown());
        if (text != null) {
            assertEquals(id, text, ((TextView) view).getText().toString());
        }
        return view;
    }

    @Test
    public void selectPageLeadsToSmsAndPasswordPages() {
        MobileActivity.startSelectCode(game, 1);
        MobileActivity activity = openStarted();
        shown(activity, "title", "选择登录方式");
        shown(activity, "visitor_login_tv", "游客登录");
        shown(activity, "tv_user_agree", "《用户协议》");
        ((CheckBox) shown(activity, "iv_user_agree", "我已阅读并同意")).setChecked(true);

        shown(activity, "mobile_login_rl", null).performClick();
        idle();
        shown(activity, "title", "手机验证码登录");
        shown(activity, "tt_sms_login_phone_input", null);
        shown(activity, "tt_sms_login_resend_btn", "发送验证码");
        shown(activity, "tt_sms_login_enter_btn", "登录");

        shown(activity, "tt_sms_login_by_mobile", "密码登录").performClick();
        idle();
        shown(activity, "title", "账号密码登录");
        shown(activity, "password_input", null);
        shown(activity, "login_btn", "登录");
        shown(activity, "direct_login", "验证码登录");
    }

    @Test
    public void bindTipsLeadToBindPhonePage() {
        Intent intent = new Intent(game, MobileActivity.class)
                .putExtra(MobileActivity.BUNDLE_FLOW_TYPE, MobileActivity.FLOW__VISITOR_BIND_TIPS);
        MobileActivity activity = Robolectric.buildActivity(MobileActivity.class, intent).setup().get();
        idle();
        shown(activity, "title", "绑定提醒");

        shown(activity, "visitor_bind_YES", "立即绑定").performClick();
        idle();
        shown(activity, "title", "绑定手机号");
        shown(activity, "tt_sms_bind_phone_input", null);
        shown(activity, "tt_sms_bind_resend_btn", "发送验证码");
        shown(activity, "tt_bind_to_sms", "其他账号登录");
    }

    @Test
    public void autoLoginAndChangeUserShowTheStoredUser() {
        LoginInfo user = new LoginInfo();
        user.accessToken = "t1";
        user.userId = 7;
        user.openId = "o7";
        user.userType = 1;
        user.loginId = "l7";
        user.nickname = "阿七";
        user.gameId = user.playerId = user.avatar = "";
        SpipeData.instance().onUserInfoRefreshed(user);
        SpipeData.instance().saveHasLoginUser(game, "o7");

        MobileActivity.startAutoCode(game, 1);
        MobileActivity activity = openStarted();
        shown(activity, "auto_user_tv", "阿七，正在自动登录…");
        shown(activity, "auto_change_user_tv", "切换账号");

        MobileActivity.startChangeAccount(game, 1);
        activity = openStarted();
        shown(activity, "current_user_phone", "阿七");
        shown(activity, "next_btn", null);
    }

    @Test
    public void certificationAndAnnouncePages() {
        MobileActivity.startCertification(game, 1);
        MobileActivity activity = openStarted();
        shown(activity, "title", "实名认证");
        shown(activity, "name_input", null);
        shown(activity, "card_id_verify", "提交认证");

        AnnounceInfo announce = new AnnounceInfo();
        announce.noticeCommonUrl = "https://portal.example/notice/1";
        ArrayList<AnnounceInfo> announces = new ArrayList<>();
        announces.add(announce);
        MobileActivity.startAnnounceCode(game, 1, announces);
        activity = openStarted();
        WebView page = (WebView) shown(activity, "announce_wv", null);
        assertEquals("https://portal.example/notice/1", shadowOf(page).getLastLoadedUrl());
    }
}
