/*
 * Binds a phone number to the current account by SMS code, then returns the account details to the
 * hosting MobileActivity. onCreate reads the account fields and builds the SMS observer,
 * onCreateView looks up the views, and onActivityCreated then wires validators, listeners and the
 * resend countdown, so it depends on the views already being found. Sending a code goes through
 * loginRequester; its reply comes back through handleMsg, which starts the countdown or reports
 * the error. Submitting calls UserBindUtils with this fragment as callback, so the outcome arrives
 * in onUserInfo or onResult. SmsCache is shared static state that carries the send time, retry
 * time and mobile number across fragment instances.
 */
package com.ss.union.login.sdk.bindphone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.SmsCodeObserver;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.Validator;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.CountdownTimer;
import com.ss.union.login.sdk.app.RouteBuilder;
import com.ss.union.login.sdk.app.UserBindUtils;
import com.ss.union.login.sdk.fragment.MobileLoginSelectFragment;
import com.ss.union.login.sdk.model.LoginInfo;
import com.ss.union.sdk.article.base.util.AppUtil;

/**
 * Back presses are routed here through FragmentBackHandler, and the bind outcome arrives through
 * the two BindCallback methods at the bottom.
 */
public class BindPhoneSmsFragment extends BaseLoginFragment
        implements BackHandlerHelper.FragmentBackHandler, UserBindUtils.BindCallback {
    private EditText phoneInput;
    private EditText codeInput;
    private ImageView clearPhoneButton;
    private TextView resendButton;
    private TextView submitButton;
    private LinearLayout containerLayout;
    private ImageView clearCodeButton;
    private TextView otherLoginText;
    /**
     * phoneValidator checks only the phone field before a code is sent, while bindValidator
     * repeats those checks and adds checks on the code field before binding.
     */
    private Validator phoneValidator;
    private Validator bindValidator;
    private CountdownTimer countdown;
    /**
     * Account values taken from the fragment arguments; returnToCaller sends them back unchanged
     * when the user leaves with back.
     */
    String openId;
    String loginId;
    int userType;
    int from;
    long userId;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only listens
     * while the page is in front.
     */
    SmsCodeObserver smsObserver;
    // Fills the code field with a code read from an incoming SMS
    SmsCodeObserver.CodeListener smsCodeListener = new SmsCodeObserver.CodeListener() {
        @Override
        public void onCodeReceived(String code) {
            // An SMS may arrive after the fragment has left its activity, so a detached fragment
            // ignores the code.
            if (getActivity() == null) {
                return;
            }
            if (codeInput != null) {
                eventLogger.reportEvent(getActivity(), "authcode_binding_window", "auto_write_code");
                codeInput.setText(code);
            }
        }
    };

    /**
     * Shows the server description when there is one, otherwise the local string for the error
     * code, and logs the failure with its step and log id.
     */
    private void showBindError(int errCode, long step, String description, String logId) {
        if (!TextUtils.isEmpty(description)) {
            UIUtils.displayToast(getActivity(), "errorCode:" + errCode + " " + description);
        } else {
            UIUtils.displayToast(getActivity(), "errorCode:" + errCode + " " +
                    getResources().getString(AppUtil.getErrorStringId(errCode)));
        }
        eventLogger.reportEvent(getActivity(), "binding_tel_fail", "server_error", step, errCode, logId);
    }

    /**
     * Every handler message passes through here via handleMsg; only ApiResponse objects are
     * treated as send-code results, and anything else falls to the base class.
     */
    private void handleSendCodeResult(Message msg) {
        if (msg.obj instanceof AccountApi.ApiResponse) {
            AccountApi.ApiResponse apiResponse = (AccountApi.ApiResponse) msg.obj;
            if (msg.what == 10) {
                // The retry time and send time go into SmsCache, which outlives this fragment, so a
                // recreated page can resume the same countdown from them in onActivityCreated.
                SmsCache.retryTime = ((AccountApi.ApiResponse) msg.obj).retryTime;
                SmsCache.timestamp = System.currentTimeMillis();
                countdown.restart(SmsCache.timestamp, SmsCache.retryTime);

                eventLogger.reportEvent(getActivity(), "send_authcode_success", "binding_tel_send_success");
            } else {
                hideLoadingDialog();
                int errCode = apiResponse.errorCode;
                // A captcha-required failure goes to the base handler instead of a toast, but the
                // send failure is still reported below.
                if (apiResponse.needsCaptcha()) {
                    super.handleMsg(msg);
                } else {
                    String description = apiResponse.description;
                    if (!TextUtils.isEmpty(description)) {
                        UIUtils.displayToast(getActivity(), "errorCode:" + errCode + " " + description);
                    } else {
                        UIUtils.displayToast(getActivity(), "errorCode:" + errCode + " "
                                + getResources().getString(AppUtil.getErrorStringId(errCode)));
                    }
                }
                eventLogger.reportEvent(getActivity(), "send_authcode_fail", "binding_tel_send_fail", errCode);
            }
        } else {
            super.handleMsg(msg);
        }
    }

    /**
     * A null result does nothing, so the page stays open; on success the typed mobile is saved and
     * the new account data is returned with from set to 4.
     */
    private void handleBindResult(LoginInfo userInfo) {
        if (userInfo != null) {
            eventLogger.reportEvent(getActivity(), "binding_tel_success", null);
            String mobile = phoneInput.getText().toString();
            if (!TextUtils.isEmpty(mobile)) {
                saveMobile(mobile);
            }

            Intent intent = new Intent();
            intent.putExtra("login_id", userInfo.loginId)
                    .putExtra("user_id", userInfo.userId)
                    .putExtra("user_type", userInfo.userType)
                    .putExtra("open_id", userInfo.openId)
                    .putExtra("from", 4);
            MobileActivity mobileActivity = (MobileActivity) getActivity();
            if (getActivity() != null) {
                mobileActivity.setResult(Activity.RESULT_OK, intent);
                mobileActivity.finish();
            }
        }
    }

    /**
     * The number goes into SmsCache before the request, so a recreated page sees a cached
     * full-length mobile and skips auto-showing the keyboard.
     */
    private void submitBind() {
        if (bindValidator.check()) {
            eventLogger.reportEvent(getActivity(), "binding_tel_window", "binding_btn_click");
            hideKeyboard(phoneInput);
            SmsCache.mobile = phoneInput.getText().toString();
            showLoadingDialog();
            UserBindUtils.getInstance(getActivity()).bind(SmsCache.mobile,
                    codeInput.getText().toString(), this);
        }
    }

    /**
     * Unlike handleBindResult, this returns the account values from the arguments and sets no
     * "from" extra.
     */
    private void returnToCaller() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("user_id", userId)
                    .putExtra("login_id", loginId)
                    .putExtra("user_type", userType)
                    .putExtra("open_id", openId);
            MobileActivity mobileActivity = (MobileActivity) getActivity();
            mobileActivity.setResult(Activity.RESULT_OK, intent);
            mobileActivity.finish();
        }
    }


    /**
     * Focus moves to the code field right away so the user can type the code while it is sent; no
     * captcha is passed on this first try.
     */
    private void sendSmsCode() {
        if (phoneValidator.check()) {
            if (phoneInput != null) {
                phoneInput.clearFocus();
            }
            if (codeInput != null) {
                codeInput.requestFocus();
            }
            eventLogger.reportEvent(getActivity(), "send_authcode", "binding_tel_send");

            String mobile = phoneInput.getText().toString();
            // The reply is delivered to handler and ends up in handleSendCodeResult.
            loginRequester.sendSmsCode(handler, mobile, null, 24);
        }
    }

    /**
     * Registered with descendant notification on, so changes under any SMS content path reach the
     * observer.
     */
    private void registerSmsObserver() {
        if (smsObserver != null) {
            getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms/"),
                    true, smsObserver);
        }
    }

    private void unregisterSmsObserver() {
        if (smsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(smsObserver);
        }
    }


    /**
     * Resends the code request with the captcha the user entered; unlike sendSmsCode it leaves
     * focus as it is, and requestType is not used.
     */
    @Override
    protected void onCaptchaSubmit(String captcha, int requestType) {
        if (phoneValidator.check()) {
            eventLogger.reportEvent(getActivity(), "send_authcode", "binding_tel_send");
            String mobile = phoneInput.getText().toString();
            loginRequester.sendSmsCode(handler, mobile, captcha, 24);
        }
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
        handleSendCodeResult(msg);
    }

    @Override
    protected ViewGroup getLayoutContainer() {
        return containerLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One length from resources drives the length checks and the cached-number test below; for
        // example, with a length of 11, a cached 10-digit number makes the keyboard pop up on the
        // phone field.
        int phoneLength = getActivity().getResources().getInteger(
                ResourcesId.inst().getId("integer", "mobile_max_length"));
        // Both validators share the phone checks, so the number rules stay the same for sending
        // and binding.
        phoneValidator = Validator.with(getActivity())
                .notEmpty(phoneInput, ResourcesId.inst().getId("string", "error_mobile_empty"))
                .lengthEqual(phoneInput, phoneLength,
                        ResourcesId.inst().getId("string", "error_mobile_length"));
        bindValidator = Validator.with(getActivity())
                .notEmpty(phoneInput, ResourcesId.inst().getId("string", "error_mobile_empty"))
                .lengthEqual(phoneInput, phoneLength,
                        ResourcesId.inst().getId("string", "error_mobile_length"))
                .notEmpty(codeInput, ResourcesId.inst().getId("string", "error_code_empty"))
                .noChineseChar(codeInput, ResourcesId.inst().getId("string", "error_password_chinese"));

        // Each input gets its hint color and a clear button tied to it.
        setupHintColor(phoneInput, getResources());
        bindClearButton(phoneInput, clearPhoneButton);

        setupHintColor(codeInput, getResources());
        bindClearButton(codeInput, clearCodeButton);

        // An empty or wrong-length cached number means the phone field still needs typing, so the
        // keyboard is shown for it.
        if (TextUtils.isEmpty(SmsCache.mobile) || SmsCache.mobile.length() != phoneLength) {
            setupAutoShowKeyboard(phoneInput);
        }
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendSmsCode();
                }
                // Returning false leaves the action unconsumed, so the default handling of the
                // done action still runs.
                return false;
            }
        });
        // The fragment itself is the layout listener, so the base class can react to layout
        // changes of the phone field.
        phoneInput.getViewTreeObserver().addOnGlobalLayoutListener(this);

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitBind();
                }
                return false;
            }
        });

        otherLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "binding_tel_window", "other_account_login_btn_click");
                // Switches this page to the login selection fragment instead of binding.
                showFragment(RouteBuilder.create(MobileLoginSelectFragment.class).build());
            }
        });

        submitButton.setSelected(true);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBind();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        // Built from the cached send time and retry time, so the resend button stays disabled for the
        // rest of a wait started before this view existed.
        countdown = new CountdownTimer(SmsCache.timestamp, SmsCache.retryTime, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long second) {
                // A tick with seconds left, say 45, shows the resend_info_time string formatted
                // with 45 and keeps resend disabled; at zero or below the button gets its fixed
                // label back and is enabled.
                if (second > 0) {
                    resendButton.setText(getString(ResourcesId.inst().getId("string", "resend_info_time"),
                            second));
                    resendButton.setEnabled(false);
                } else {
                    resendButton.setText("发送验证码");
                    resendButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Back is always consumed; only when the page was opened with from equal to 10 does it return
     * the account and finish, and otherwise the press does nothing.
     */
    @Override
    public boolean onBackPressed() {
        if (from == 10) {
            returnToCaller();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventLogger.reportEvent(getActivity(), "binding_tel_window", "window_show");

        // Each missing key falls back to the SpipeData value, while "from" falls back to 0;
        // without arguments all these fields keep their Java defaults.
        Bundle bundle = getArguments();
        if (bundle != null) {
            openId = bundle.getString("open_id", SpipeData.instance().getMOpenID());
            loginId = bundle.getString("login_id", SpipeData.instance().getLogin_id());
            userType = bundle.getInt("user_type", SpipeData.instance().getUidType());
            from = bundle.getInt("from");
            userId = bundle.getLong("user_id", SpipeData.instance().getUserId());
        }

        // The observer gets the fragment handler and hands codes it finds to smsCodeListener.
        smsObserver = new SmsCodeObserver(getActivity(), handler, smsCodeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout",
                "tt_fragment_bind_by_sms_captcha"), container, false);

        phoneInput = view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_phone_input"));
        containerLayout = view.findViewById(ResourcesId.inst().getId("id", "ll_bind"));
        clearPhoneButton = view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_phone_clear"));
        codeInput = view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_code_input"));
        clearCodeButton = view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_code_clear"));
        resendButton = view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_resend_btn"));
        submitButton = view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_enter_btn"));
        otherLoginText = view.findViewById(ResourcesId.inst().getId("id", "tt_bind_to_sms"));

        return view;
    }


    /**
     * Stopping the countdown and the observer while paused keeps background ticks and SMS reads
     * away from the hidden page; any error from unregistering is ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (countdown != null) {
            countdown.cancel();
        }
        try {
            unregisterSmsObserver();
        } catch (Exception e){
        }
    }

    /**
     * Ticking at once refreshes the resend label for time that passed while paused, before the
     * observer listens again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (countdown != null) {
            countdown.tick();
        }
        try {
            registerSmsObserver();
        } catch (Exception e) {

        }
    }

    @Override
    public void onResult(int code, long step, String description, String logId) {
        hideLoadingDialog();
        // Failures at step 4 get a fixed message built straight from the description and are
        // logged without a log id; all others go through showBindError, which falls back to a local
        // message when the description is empty.
        if (step == 4L) {
            UIUtils.displayToast(getActivity(), "绑定失败, errorCode = "
                    + code + ", " + description);
            eventLogger.reportEvent(getActivity(), "binding_tel_fail", "server_error",
                    4L, code);
        } else {
            showBindError(code, step, description, logId);
        }
    }

    @Override
    public void onUserInfo(LoginInfo info) {
        Log.e("snssdk", "onBindSuccess: ");
        handleBindResult(info);
    }
}
