/*
 * Shows the first login choice, guest, phone SMS or douyin authorization, and each choice requires
 * the user-agreement checkbox to be ticked. startLogin stores the chosen path in loginType and
 * starts it. The guest path runs a chain of requests whose replies come back on the inherited
 * handler and are moved forward step by step in handleMsg. The phone path opens SmsLoginFragment.
 * The douyin path registers a local broadcast receiver and launches a TTOpenApi authorization; its
 * broadcast result triggers a token exchange. For loginType 2, successful replies are passed to
 * the base class's handleMsg, and so are failures that carry AuthResult.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.account.common.model.SendAuth;
import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.bytedance.sdk.account.open.aweme.impl.TTOpenApiFactory;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.RouteBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.LoginInfo;
import com.ss.union.sdk.StringResolver;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.applog.AppLog;

public class MobileLoginSelectFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {

    /**
     * Created in onCreate but registered only when a douyin login starts. It is unregistered after
     * it handles a broadcast and again in onDestroy.
     */
    DouyinResultReceiver douyinReceiver;

    TTOpenApi openApi;

    /**
     * Set by the visitor-login reply and completed by the game-login reply, so the game-login step
     * relies on the visitor step having run first in this same instance.
     */
    LoginInfo guestInfo;

    private TextView visitorLoginTv;
    private TextView userAgreeTv;
    private LinearLayout mobileLoginLayout;
    private LinearLayout douyinLoginLayout;
    private CheckBox userAgreeCheckBox;
    /**
     * Set only after the agreement check passes. Before any login starts it stays 0, and the
     * success branch treats 0 as a non-douyin reply.
     */
    private int loginType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openApi = TTOpenApiFactory.create(getActivity());
        douyinReceiver = new DouyinResultReceiver();

        eventLogger.reportEvent(getActivity(), "init_window", "window_show");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourcesId.inst().getId("layout", "mobile_login_select_fragment"), container, false);
        visitorLoginTv = root.findViewById(ResourcesId.inst().getId("id", "visitor_login_tv"));
        userAgreeTv = root.findViewById(ResourcesId.inst().getId("id", "tv_user_agree"));
        mobileLoginLayout =root.findViewById( ResourcesId.inst().getId("id", "mobile_login_rl"));
        douyinLoginLayout = root.findViewById(ResourcesId.inst().getId("id", "dou_yin_login_ll"));
        userAgreeCheckBox = root.findViewById( ResourcesId.inst().getId("id", "iv_user_agree"));

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        visitorLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "init_window", "guest_login_btn_click");
                // The same startLogin codes are used throughout: 1 for guest, 0 for phone and 2
                // for douyin.
                startLogin(1);

            }
        });
        mobileLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "init_window", "tel_login_btn_click");
                startLogin(0);
            }
        });

        douyinLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "init_window", "douyin_login_btn_click");
                startLogin(2);
            }
        });

        userAgreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MobileLoginSelectFragment.this.getActivity(), BrowserActivity.class);
                intent.setData(Uri.parse("http://web.toutiao.com/user_agreement/?hideAll=1"));
                intent.putExtra("use_anim", true);
                intent.putExtra("use_swipe", true);
                intent.putExtra("title", getString(StringResolver.getStringId("user_agreement_title")));
                startActivity(intent);
                // The slide animation is applied right after startActivity, because
                // overridePendingTransition only affects the transition that has just been
                // started.
                getActivity().overridePendingTransition(ResourcesId.inst().getId("anim", "slide_in_right"), ResourcesId.inst().getId("anim", "slide_out_left"));
            }
        });
    }

    public void unregisterDouyinReceiver() {
        if (douyinReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(douyinReceiver);
        }
    }

    /**
     * Both actions handled by DouyinResultReceiver are listed; each startDouyinLogin call
     * registers the receiver again.
     */
    private void registerDouyinReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("douyin.success");
        intentFilter.addAction("douyin.fail");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(douyinReceiver, intentFilter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDouyinReceiver();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    protected void onCaptchaSubmit(String captcha, int serialId) {

    }

    /**
     * Requests the user_info scope with a fixed state and a caller entry activity. true sends an
     * app auth login, and false uses the in-app web auth request. startDouyinLogin ignores the
     * boolean this returns.
     */
    public boolean loginWithBytedance(boolean isOpenMobileBrowser) {
        SendAuth.Request request = new SendAuth.Request();
        request.scope = "user_info";
        request.state = "ww";
        request.callerLocalEntry = "com.ss.union.game.sdk.bdopen.BdEntryActivity";
        boolean result = false;
        if (!isOpenMobileBrowser) {
            result = openApi.sendInnerWebAuthRequest(request);
        } else {
            result = openApi.sendAuthLogin(request);
        }
        return result;

    }

    @Override
    protected void onThemeChanged() {

    }

    @Override
    protected MobileActivity.PageConfig createPageConfig() {
        return getSecondaryConfig();
    }

    /**
     * what == 10 means success, and any other value means failure. The guest chain runs
     * device-binding check, then visitor login (VisitorLoginMessage), then game login
     * (GameLoginMessage), then BindTipsFragment.
     */
    @Override
    public void handleMsg(Message msg) {

        if (getActivity() == null) {
            return;
        }
        if (msg.what == 10) {

            // A douyin success reply, from the token exchange the receiver started, is finished by
            // the base class.
            if (loginType == 2) {
                super.handleMsg(msg);
            } else {

                // First guest step: a bound device ends the chain, with the dialog hidden and a
                // toast. Otherwise the visitor login starts and the loading dialog stays up.
                if (msg.obj instanceof  AccountApi.BindStatusMessage) {
                    AccountApi.BindStatusMessage bindStatus = (AccountApi.BindStatusMessage) msg.obj;
                    // the device is already bound to another account
                    if (bindStatus.bound) {
                        eventLogger.reportEvent(getActivity(), "binding_tel_fail", "has_bound", 0L, 22, bindStatus.logId);
                        hideLoadingDialog();
                        UIUtils.displayToast(getActivity(),"该设备已经被绑定,请使用绑定的账号进行登录");
                    } else {
                        loginRequester.visitorLogin(handler);
                    }
                }
                if (msg.obj instanceof AccountApi.VisitorLoginMessage) {

                    guestInfo = ((AccountApi.VisitorLoginMessage) msg.obj).userInfo;
                    // Second guest step: game login with the visitor token and open id; the
                    // numeric arguments are passed unchanged.
                    loginRequester.gameLogin(handler, 0L, 14, guestInfo.accessToken, guestInfo.openId, 10, 1);

                } else if (msg.obj instanceof AccountApi.GameLoginMessage) {

                    hideLoadingDialog();
                    AccountApi.GameLoginMessage locMsg = (AccountApi.GameLoginMessage) msg.obj;
                    // Replaces the visitor values on guestInfo, including openId, with the
                    // game-login identity; authLevel takes the reply's loginType field.
                    guestInfo.userId = locMsg.userId;
                    guestInfo.openId = locMsg.openId;
                    guestInfo.loginId = locMsg.loginId;
                    guestInfo.gameId = locMsg.gameId;
                    guestInfo.playerId = locMsg.playerId;
                    guestInfo.avatar = locMsg.avatar;
                    guestInfo.nickname = locMsg.nickname;
                    guestInfo.authLevel = locMsg.loginType;
                    guestInfo.hasVerified = locMsg.hasVerified;
                    guestInfo.needVerify = locMsg.needVerify;

                    onLoginSuccess(locMsg);
                }

            }
        } else {
            // The dialog is hidden for every failure before the reply type is checked.
            hideLoadingDialog();

            if (msg.obj instanceof AccountApi.AuthResult) {
                super.handleMsg(msg);
            } else if (msg.obj instanceof AccountApi.BindStatusMessage) {
                // No local text replaces an empty server description here; a fixed retry message
                // is shown instead.
                int errorCode = ((AccountApi.BindStatusMessage) msg.obj).errorCode;
                String errorMsg = ((AccountApi.BindStatusMessage) msg.obj).description;
                if (!TextUtils.isEmpty(errorMsg)) {
                    UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errorMsg);
                } else {
                    UIUtils.displayToast(getActivity(), "服务器发生点小异常,请稍后重试");
                }

                // This failure event is logged under has_bound for every BindStatusMessage failure,
                // whatever its error code.
                eventLogger.reportEvent(getActivity(), "binding_tel_fail", "has_bound", 0L, 22, ((AccountApi.BindStatusMessage) msg.obj).logId);


            } else if (msg.obj instanceof AccountApi.VisitorLoginMessage) {

                // Unlike the bind-status branch, an empty description shows no toast at all. The
                // event value 1L marks a visitor-login failure, and 2L in the next branch marks a
                // game-login failure.
                int errorCode = ((AccountApi.VisitorLoginMessage) msg.obj).errorCode;
                String errorMsg = ((AccountApi.VisitorLoginMessage) msg.obj).description;
                if (!TextUtils.isEmpty(errorMsg)) {

                    UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errorMsg);
                }

                eventLogger.reportEvent(getActivity(), "login_fail", "guest_login_fail", 1L, errorCode, ((AccountApi.VisitorLoginMessage) msg.obj).logId);
                // Opens a new instance of this screen, whose loginType and guestInfo start unset.
                showFragment(RouteBuilder.create(MobileLoginSelectFragment.class).build());

            } else if (msg.obj instanceof AccountApi.GameLoginMessage) {

                int errorCode = ((AccountApi.GameLoginMessage) msg.obj).errorCode;
                String errorMsg = ((AccountApi.GameLoginMessage) msg.obj).description;
                if (!TextUtils.isEmpty(errorMsg)) {

                    UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errorMsg);
                }

                eventLogger.reportEvent(getActivity(), "login_fail", "guest_login_fail", 2L, errorCode, ((AccountApi.GameLoginMessage) msg.obj).logId);

                showFragment(RouteBuilder.create(MobileLoginSelectFragment.class).build());
            }

        }
    }


    private void onLoginSuccess(final AccountApi.GameLoginMessage locMsg) {
        // Session data is refreshed before routing, and the identity values also go to
        // BindTipsFragment explicitly with from 10, so back on that screen finishes with them.
        SpipeData.instance().onUserInfoRefreshed(guestInfo);

        eventLogger.reportEvent(getActivity(), "login_success", "guest_login_success");
        // trackAuth receives 1 when hasPlayed is 0 and 0 for any other status.
        AppLog.trackAuth(getActivity(), locMsg.hasPlayed == 0 ? 1:0);
        showFragment(RouteBuilder.create(BindTipsFragment.class).put("from", 10).put("login_id", guestInfo.loginId)
                .put("user_id", guestInfo.userId).put("user_type", locMsg.userType).put("open_id", guestInfo.openId)
                .build());

    }

    private void startLogin(int loginType) {

        // A missing checkbox skips the gate. An unchecked box shows the deny string and leaves
        // loginType and the current screen unchanged.
        if (userAgreeCheckBox != null && !userAgreeCheckBox.isChecked()) {

            UIUtils.displayToast(getActivity().getApplicationContext(), getActivity().getResources().getString(ResourcesId.inst().getId("string", "user_agreement_deny")));
        } else {
            this.loginType = loginType;
            switch (loginType) {
                case 1:
                    // Only the guest path shows the loading dialog here; it stays up until a reply
                    // in handleMsg hides it.
                    showLoadingDialog();
                    loginRequester.getBindStatus(handler);
                    break;
                case 0:
                    showFragment(RouteBuilder.create(SmsLoginFragment.class).build());
                    break;
                case 2:
                    startDouyinLogin();
                    break;
                default:
                    break;
            }

        }
    }

    public void startDouyinLogin() {

        // Registering before launching the authorization lets a result broadcast find the receiver
        // already in place.
        registerDouyinReceiver();
        // An installed package leads to sendAuthLogin, and otherwise the in-app web auth request
        // is used.
        boolean isAwemeAppInstalled = AppUtil.isAppInstalled(getActivity().getApplicationContext(), "com.ss.android.ugc.aweme", null);
        loginWithBytedance(isAwemeAppInstalled);

    }

    class DouyinResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A non-empty code starts the token exchange, whose reply reaches handleMsg with
            // loginType 2. An empty code only logs a -11 failure, and no toast is shown.
            if ("douyin.success".equals(action)) {
                String code = intent.getStringExtra("code");
                if (!TextUtils.isEmpty(code)) {
                    showLoadingDialog();
                    loginRequester.exchangeToken(handler, 10, code, 2);
                } else {
                    if (getActivity() == null) return;
                    eventLogger.reportEvent(getActivity(), "login_fail", "douyin_login_fail", 2L, -11);
                }
            } else if ("douyin.fail".equals(action)) {

                // Falls back to -1 when the broadcast carries no errorCode extra.
                int errorCode = intent.getIntExtra("errorCode", -1);
                if (getActivity() == null) return;
                eventLogger.reportEvent(getActivity(), "login_fail", "douyin_login_fail", 2L, errorCode);
            }

            // Runs after either action, so each new douyin attempt depends on startDouyinLogin
            // registering the receiver again.
            unregisterDouyinReceiver();
        }
    }

}
