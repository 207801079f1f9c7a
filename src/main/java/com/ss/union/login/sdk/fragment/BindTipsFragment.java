/*
 * Asks a user who has just logged in whether to bind a phone or skip. onCreate copies the login
 * id, open id, user type and user id from the arguments, falling back to SpipeData for each
 * missing key. The skip button and, when from is 10, the back press both return these four values
 * to the hosting MobileActivity as RESULT_OK. The bind button passes the same values, with from
 * 10, on to BindPhoneSmsFragment.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.RouteBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bindphone.BindPhoneSmsFragment;

public class BindTipsFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {


    public static final String TAG = BindTipsFragment.class.getSimpleName();

    private TextView notNowTv;
    private TextView bindYesTv;

    /**
     * Defaults to 0 when the arguments lack it; only 10 makes back finish with a result.
     */
    int from;


    long userId;
    String loginId;
    String openId;
    int userType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventLogger.reportEvent(getActivity(), "binding_tel_remind_window", "window_show");

        Bundle args = getArguments();

        // With null arguments the fields keep their Java defaults of 0 and null instead of the
        // SpipeData values, and the result intent then carries those.
        if (args != null) {

            from = args.getInt("from");
            // The fallback applies when the key is missing or mapped to null, so a caller can pass
            // only some of the four values.
            loginId = args.getString("login_id", SpipeData.instance().getLogin_id());
            openId = args.getString("open_id", SpipeData.instance().getMOpenID());
            userType = args.getInt("user_type", SpipeData.instance().getUidType());
            userId = args.getLong("user_id", SpipeData.instance().getUserId());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(ResourcesId.inst().getId("layout", "visitor_bind_tips"), container, false);

        notNowTv = root.findViewById(ResourcesId.inst().getId("id", "visitor_bind_NO"));
        bindYesTv = root.findViewById(ResourcesId.inst().getId("id", "visitor_bind_YES"));

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        notNowTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "binding_tel_remind_window", "not_now_btn_click");
                // Builds the same result as finishWithLoginResult; the check avoids casting a
                // missing activity.
                if (getActivity() == null) return;
                Intent data = new Intent();
                data.putExtra("login_id", loginId).putExtra("user_id", userId).putExtra("user_type",
                        userType).putExtra("open_id", openId);

                MobileActivity sContext = (MobileActivity) getActivity();
                sContext.setResult(Activity.RESULT_OK, data);
                sContext.finish();
            }
        });
        bindYesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "binding_tel_remind_window", "binding_btn_click");


                // The bind screen receives from 10 and the four identity values, whatever from
                // value this screen itself was given.
                showFragment(RouteBuilder.create(BindPhoneSmsFragment.class).put("from", 10).put("user_id", userId)
                        .put("login_id", loginId).put("user_type", userType).put("open_id", openId).build());
            }
        });

    }

    @Override
    public boolean onBackPressed() {

        // For from 10, back behaves like the skip button. For any other value it returns false and
        // leaves the back press unconsumed.
        if (from == 10) {
            finishWithLoginResult();
            return true;
        } else {
            return false;
        }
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

    }


    /**
     * Must use the same four extras as the skip button so that both exits hand the caller the same
     * login result.
     */
    private void finishWithLoginResult() {
        if (getActivity() == null) {
            return;
        }

        Intent data = new Intent();
        data.putExtra("login_id", loginId).putExtra("user_id", userId).putExtra("user_type",
                userType).putExtra("open_id", openId);

        MobileActivity sContext = (MobileActivity) getActivity();
        sContext.setResult(Activity.RESULT_OK, data);
        sContext.finish();
    }
}
