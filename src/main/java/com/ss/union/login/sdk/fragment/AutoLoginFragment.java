/*
 * Runs a 1.5-second automatic login for the user saved in SpipeData, unless the user taps the
 * single button first to switch account or bind a phone. onCreate reads the open id, mobile and
 * loginType once. onCreateView builds the labels from those values. onActivityCreated wires the
 * button and then posts autoLoginRunnable on the inherited handler. The runnable's request replies
 * through that handler to handleMsg, which either hands the login result back to the hosting
 * MobileActivity or sends the user to MobileLoginSelectFragment. loginType 0, 1 and 2 select the
 * account, guest and douyin event names; any other value logs none of them.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.RouteBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bindphone.BindPhoneSmsFragment;
import com.ss.union.login.sdk.model.LoginInfo;
import com.ss.union.sdk.article.base.util.AppUtil;

public class AutoLoginFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {


    public static final String TAG = AutoLoginFragment.class.getSimpleName();


    private TextView changeUserTv;
    LoginInfo loginInfo;
    /**
     * Read once in onCreate, so the labels, the click routes and the event names of this instance
     * all use the value stored at creation; 1 selects the bind wording, the tips text and the
     * BindPhoneSmsFragment route.
     */
    int loginType;
    private String openId;
    private String mobile;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openId = SpipeData.instance().getOpenId();
        mobile = SpipeData.instance().getMobile();
        loginType = SpipeData.instance().getLoginType();
        // Must come after loginType is read, because trackWindowShow switches on that field;
        // called any earlier it would see the default 0 and log the account window event.
        trackWindowShow();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_auto_login"), container, false);
        changeUserTv = root.findViewById(ResourcesId.inst().getId("id", "auto_change_user_tv"));
        // The label matches the click routes below: 1 opens phone binding, while 0 and 2 open
        // ChangeUserFragment.
        changeUserTv.setText(loginType == 1 ? "绑定账号" : "切换账号");
        TextView tips = root.findViewById(ResourcesId.inst().getId("id", "auto_bind_tips_tv"));
        tips.setVisibility(loginType == 1 ? View.VISIBLE : View.GONE);
        TextView autoUserTv = root.findViewById(ResourcesId.inst().getId("id", "auto_user_tv"));

        // Visitor sessions show the stored mobile unchanged. Other sessions show the screen name;
        // when that is empty they show a guest label for loginType 1 or the masked number for the
        // other types.
        if (SpipeData.instance().isVisitorLogin()) {
            String visitor = String.format(getActivity().getString(ResourcesId.inst().getId("string", "sdk_login_visitor_auto")), mobile);
            autoUserTv.setText(visitor);
        } else {
            // This replaces the field itself, so for non-visitor sessions the click routes later
            // pass the masked value to the next fragment, not the stored one.
            mobile = maskMobile(mobile);
            String userName = TextUtils.isEmpty(SpipeData.instance().getScreenName()) ? (loginType == 1 ? "游客账户" : mobile) : SpipeData.instance().getScreenName();
            autoUserTv.setText(String.format(getActivity().getString(ResourcesId.inst().getId("string", "sdk_login_visitor_auto")), userName));
        }
        changeUserTv.setSelected(true);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button only has effect during the 1500 ms delay posted below; once the runnable has
        // run, removeCallbacks no longer stops the request.
        changeUserTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    handler.removeCallbacks(autoLoginRunnable);
                    // Types 0 and 2 both open ChangeUserFragment with open_id and mobile, and 1
                    // opens BindPhoneSmsFragment; any other type only cancels the pending login
                    // and stays on this screen.
                    switch (loginType) {
                        case 0:
                            trackEvent("account_auto_login_window", "change_login_btn_click");
                            showFragment(RouteBuilder.create(ChangeUserFragment.class).put("open_id", openId).put("mobile", mobile).build());
                            break;
                        case 1:
                            trackEvent("guest_auto_login_window", "change_login_btn_click");
                            showFragment(RouteBuilder.create(BindPhoneSmsFragment.class).put("open_id", openId).put("mobile", mobile).build());
                            break;
                        case 2:
                            trackEvent("douyin_auto_login_window", "change_login_btn_click");
                            showFragment(RouteBuilder.create(ChangeUserFragment.class).put("open_id", openId).put("mobile", mobile).build());
                            break;
                    }
                }

        });
        //可以取消自动登录回调线程
        handler.postDelayed(autoLoginRunnable, 1500);
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back press, so back cannot leave this screen while the automatic
        // login is pending.
        return true;
    }

    @Override
    protected void onCaptchaSubmit(String captcha, int serialId) {

    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected MobileActivity.PageConfig createPageConfig() {
        return getSecondaryConfig();
    }

    @Override
    public void handleMsg(Message msg) {

        // The reply can arrive after the fragment has detached; every branch below uses the
        // activity, so it stops here when there is none.
        if (getActivity() == null) {
            return;
        }
        // Only replies carrying AutoLoginMessage are acted on; any other object is ignored,
        // whatever its what value.
        if (msg.what == 10) {

            if (msg.obj instanceof AccountApi.AutoLoginMessage) {
                switch (loginType) {
                    case 0:
                        trackEvent("login_success", "accunt_auto_login_success");
                        break;
                    case 1:
                        trackEvent("login_success", "guest_auto_login_success");
                        break;
                    case 2:
                        trackEvent("login_success", "douyin_auto_login_success");
                        break;
                }

                loginInfo = ((AccountApi.AutoLoginMessage) msg.obj).loginInfo;
                // Uses the open id from the reply, not the one cached in onCreate.
                SpipeData.instance().saveHasLoginUser(getActivity().getApplicationContext(), loginInfo.openId);

                Intent data = new Intent();
                // login_id comes from SpipeData, while the user id, user type and open id come
                // from the reply's LoginInfo.
                data.putExtra("login_id", SpipeData.instance().getLogin_id()).putExtra("user_id", loginInfo.userId).putExtra("user_type",
                        loginInfo.userType).putExtra("open_id", loginInfo.openId);

                // The cast requires the host to be MobileActivity; any other host would throw
                // ClassCastException here.
                MobileActivity activity = (MobileActivity) getActivity();
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();

            }
        } else {

            if (msg.obj instanceof AccountApi.AutoLoginMessage) {

                int errorCode = ((AccountApi.AutoLoginMessage) msg.obj).errorCode;
                String errMsg = ((AccountApi.AutoLoginMessage)msg.obj).description;
                // Code 1 is handled as an expired session: the session is invalidated and no
                // server text is shown. Other codes show the server description, or an app string
                // from AppUtil.getErrorStringId when the description is empty; for example, code 5
                // with an empty description shows "errorCode:5 " followed by that string.
                if (errorCode == 1) {

                    UIUtils.displayToast(getActivity(), "用户登录已过期,请重新登录");
                    SpipeData.instance().invalidateSession();
                } else {
                    if (!TextUtils.isEmpty(errMsg)) {

                        UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errMsg);
                    } else {
                        UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + getResources().getString(AppUtil.getErrorStringId(errorCode)));

                    }
                }

                // Stays null for a loginType outside 0 to 2 and is still reported. Only type 0
                // also sends the two-argument event, so an account failure produces two login_fail
                // events.
                String eventValue = null;
                switch (loginType) {
                    case 0:
                        eventValue = "accunt_auto_login_fail";
                        trackEvent("login_fail", "accunt_auto_login_fail");
                        break;
                    case 1:
                        eventValue = "guest_auto_login_fail";
                        break;
                    case 2:
                        eventValue = "douyin_auto_login_fail";
                        break;
                }
                eventLogger.reportEvent(getActivity(), "login_fail", eventValue, errorCode);

                // Every failure ends on the selection screen, after the toast and the event.
                showFragment(RouteBuilder.create(MobileLoginSelectFragment.class).build());

            }
        }
    }

    /**
     * Reads the uid type and login id when it runs, not when the fragment is created, and passes
     * the fragment's handler so the reply reaches handleMsg.
     */
    final Runnable autoLoginRunnable = new Runnable() {
        @Override
        public void run() {
            loginRequester.autoLogin(handler, SpipeData.instance().getUidType(), SpipeData.instance().getLogin_id());
        }
    };

    private void trackEvent(String type, String value) {
        eventLogger.reportEvent(getActivity(), type, value);
    }

    private void trackWindowShow() {
        // An unknown loginType logs no window event.
        switch (loginType) {
            case 0:
                trackEvent("account_auto_login_window", "window_show");
                break;
            case 1:
                trackEvent("guest_auto_login_window", "window_show");
                break;
            case 2:
                trackEvent("douyin_auto_login_window", "window_show");
                break;
        }
    }
}
