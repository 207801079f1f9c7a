/*
 * Signs a user in with a mobile number and an SMS code. sendValidator checks only the number
 * before sendAuthCode requests a code, and loginValidator also checks the code before submitLogin
 * sends the login. handleMsg tells the two replies apart by type: a sent code starts the resend
 * countdown from pageConfig.lastSendTime and retryInterval, and a successful login requests an
 * auth code. While the fragment is resumed, a content observer on the SMS store fills the code
 * field through smsListener, and the countdown runs; both stop on pause. Storing the countdown
 * start and interval in pageConfig lets a recreated fragment rebuild the same timer.
 */
package com.ss.union.login.sdk.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.SmsCodeObserver;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.Validator;
import com.ss.union.login.sdk.MobileManager;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.CountdownTimer;
import com.ss.union.login.sdk.app.RouteBuilder;
import com.ss.union.sdk.article.base.util.AppUtil;

public class SmsLoginFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {
    private EditText phoneInput;
    private EditText codeInput;
    private TextView enterBtn;
    private TextView resendBtn;
    private TextView byMobileBtn;
    private ImageView clearPhone;
    private ImageView clearCode;
    private ImageView backBtn;
    /**
     * Built in onActivityCreated from pageConfig.lastSendTime and retryInterval, cancelled in
     * onPause and ticked again in onResume.
     */
    private CountdownTimer countDownTimer;
    private Validator loginValidator;
    private Validator sendValidator;
    /**
     * Created in onCreate and only registered with the content resolver between onResume and
     * onPause.
     */
    SmsCodeObserver smsObserver;
    private LinearLayout loginLayout;
    private RelativeLayout resendLayout;

    /**
     * The null checks drop a received code when the fragment is detached or its views are not yet
     * created.
     */
    SmsCodeObserver.CodeListener smsListener = new SmsCodeObserver.CodeListener() {
        @Override
        public void onCodeReceived(String code) {
            if (getActivity() != null && codeInput != null) {
                eventLogger.reportEvent(getActivity(), "authcode_binding_window", "auto_write_code");
                codeInput.setText(code);
            }
        }
    };

    private void submitLogin() {
        if (loginValidator.check()) {
            eventLogger.reportEvent(getActivity(), "authcode_login_window", "authcode_login_btn_click");
            // 提交数据之前，强制隐藏键盘
            hideKeyboard(phoneInput);

            // Only pageConfig is updated here; saveMobile is called when a code is sent, not when
            // logging in.
            pageConfig.mobile = phoneInput.getText().toString();

            // 提交数据
            showLoadingDialog();
            loginRequester.loginByMobileCode(handler, pageConfig.mobile, codeInput.getText().toString());
        }
    }

    private void sendAuthCode() {
        if (sendValidator.check()) {
            if (phoneInput != null) {
                // Focus moves from the phone field to the code field so the user can type the code
                // that was just requested.
                phoneInput.clearFocus();
            }

            if (codeInput != null) {
                codeInput.requestFocus();
            }
            eventLogger.reportEvent(getActivity(), "send_authcode", "authcode_login_send");
            String mobile = phoneInput.getText().toString();
            saveMobile(mobile);
            // The first send passes a null captcha code, and onCaptchaSubmit resends with the
            // captcha. Both calls pass the same 24.
            loginRequester.sendSmsCode(handler, mobile, null, 24);
        }
    }

    private void registerSmsObserver() {
        if (smsObserver != null) {
            getActivity().getContentResolver().registerContentObserver(
                    Uri.parse("content://sms/"), true,
                    smsObserver);
        }
    }

    private void unregisterSmsObserver() {
        if (smsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(smsObserver);
        }
    }

    @Override
    protected void onCaptchaSubmit(String code, int source) {
        // Unlike the login, this re-reads the phone field rather than pageConfig.
        loginRequester.sendSmsCode(handler, phoneInput.getText().toString(), code, 24);
    }

    @Override
    protected MobileActivity.PageConfig createPageConfig() {
        return getSecondaryConfig();
    }

    @Override
    protected void onThemeChanged() {
    }

    /**
     * MobileCodeResult is the login reply and ApiResponse the send-code reply. Errors show a toast
     * with the code, falling back to a local string when the server message is empty. Only a send
     * failure that needs a captcha goes to the base handler.
     */
    @Override
    public void handleMsg(Message msg) {
        if (msg.obj instanceof AccountApi.MobileCodeResult) {
            AccountApi.MobileCodeResult result = (AccountApi.MobileCodeResult) msg.obj;
            // On success the loading dialog is not hidden here, since the login goes on in
            // getAuthCode.
            if (msg.what == 10) {
                // The loading dialog stays up; 9 is passed here, where the password screen passes
                // 2.
                loginRequester.getAuthCode(handler, result.ticket, 9);
                return;
            } else {
                hideLoadingDialog();
                int errorCode = result.errorCode;
                String tip = result.description;
                eventLogger.reportEvent(getActivity(), "login_fail", "authcode_login_fail", 1L, errorCode, result.logId);
                if (!TextUtils.isEmpty(tip)) {
                    // For errorCode 1001 with description "busy", the toast reads "errorCode:1001
                    // busy".
                    UIUtils.displayToast(getActivity(), "" + "errorCode:" + errorCode + " " + tip);
                } else {
                    UIUtils.displayToast(getActivity(), "" + "errorCode:" + errorCode + " " + getResources().getString(AppUtil.getErrorStringId(errorCode)));
                }
            }
        } else if (msg.obj instanceof AccountApi.ApiResponse) {
            AccountApi.ApiResponse resp = (AccountApi.ApiResponse) msg.obj;
            if (msg.what == 10) {
                // retryTime from the server becomes the new interval. The start time is now, and
                // the timer is restarted with these same two stored values.
                pageConfig.retryInterval = ((AccountApi.ApiResponse) msg.obj).retryTime;
                pageConfig.lastSendTime = System.currentTimeMillis();
                countDownTimer.restart(pageConfig.lastSendTime, pageConfig.retryInterval);
                eventLogger.reportEvent(getActivity(), "send_authcode_success", "authcode_login_send_success");
            } else {
                // Every send failure hides the loading dialog, including the captcha case handed
                // to the base handler.
                hideLoadingDialog();
                int errorCode = resp.errorCode;
                // A captcha request is the only send failure that reaches super.handleMsg, and it
                // produces no toast and no fail event.
                if (resp.needsCaptcha()) {
                    super.handleMsg(msg);
                } else {
                    String tip = resp.description;
                    if (!TextUtils.isEmpty(tip)){
                        UIUtils.displayToast(getActivity(),  "" +"errorCode:"+errorCode+" "+ tip);
                    } else {
                        UIUtils.displayToast(getActivity(), "" +"errorCode:"+ errorCode + " " + getResources().getString(AppUtil.getErrorStringId(errorCode)));
                    }
                    eventLogger.reportEvent(getActivity(), "send_authcode_fail", "authcode_login_send_fail", 1L, errorCode, resp.logId);
                }
            }
        } else {
            // Messages of any other type go to the base handler unchanged.
            super.handleMsg(msg);
        }
    }

    @Override
    protected ViewGroup getLayoutContainer() {
        return loginLayout;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logged value is -1 when there are no arguments, and 0 when the arguments lack
        // "token_expired".
        int tokenExpired = -1;
        Bundle args = getArguments();
        if (args != null) {
            tokenExpired = args.getInt("token_expired", 0);
        }

        // The observer gets the fragment's handler and reports codes to smsListener.
        smsObserver = new SmsCodeObserver(getActivity(), handler, smsListener);

        eventLogger.reportEvent(getActivity(), "authcode_login_window", "window_show", tokenExpired);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int maxLenght = getActivity().getResources().getInteger(
                ResourcesId.inst().getId("integer", "mobile_max_length"));

        // Used only before sending a code, so the code field is not required yet.
        sendValidator = Validator.with(getActivity())
                .notEmpty(phoneInput, ResourcesId.inst().getId("string", "error_mobile_empty"))
                .lengthEqual(phoneInput, maxLenght, ResourcesId.inst().getId("string", "error_mobile_length"));

        loginValidator = Validator.with(getActivity())
                .notEmpty(phoneInput, ResourcesId.inst().getId("string", "error_mobile_empty"))
                .lengthEqual(phoneInput, maxLenght, ResourcesId.inst().getId("string", "error_mobile_length"))
                .notEmpty(codeInput, ResourcesId.inst().getId("string", "error_code_empty"))
                .noChineseChar(codeInput, ResourcesId.inst().getId("string", "error_password_chinese"));

        setupHintColor(phoneInput, getResources());
        bindClearButton(phoneInput, clearPhone);
        setupHintColor(codeInput, getResources());
        bindClearButton(codeInput, clearCode);

        // Removed again in onDestroyView, so the listener lives only as long as this view.
        phoneInput.getViewTreeObserver().addOnGlobalLayoutListener(this);
        enterBtn.setSelected(true);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the phone field sends a code, while Done on the code field submits
                    // the login.
                    sendAuthCode();
                }
                return false;
            }
        });
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLogin();
                }
                return false;
            }
        });

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });

        byMobileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "authcode_login_window", "account_login_btn_click");
                // Passes the typed number as the "mobile" argument, which PasswordLoginFragment
                // prefers over the last login number.
                showFragmentWithConfig(RouteBuilder.create(PasswordLoginFragment.class)
                        .put("mobile", phoneInput.getText().toString()).build(), null);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "authcode_login_window", "jump_to_init_window");
                // 手机验证码登录->登录选择
                showFragmentWithConfig(RouteBuilder.create(MobileLoginSelectFragment.class).build(), null);
            }
        });

        resendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAuthCode();
            }
        });

        // Built after super.onActivityCreated, where pageConfig is available. When no code has
        // been sent, the timer starts from pageConfig's stored values.
        countDownTimer = new CountdownTimer(pageConfig.lastSendTime, pageConfig.retryInterval, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long remainTime) {
                // While time remains, the button shows the remaining count and is disabled; at
                // zero or below it is re-enabled for another send.
                if (remainTime > 0) {
                    resendBtn.setText(getString(ResourcesId.inst().getId("string",
                            "resend_info_time"), remainTime));
                    resendBtn.setEnabled(false);
                } else {
                    resendBtn.setText("发送验证码");
                    resendBtn.setEnabled(true);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                ResourcesId.inst().getId("layout", "tt_fragment_login_by_sms_captcha"),
                container, false);
        phoneInput = (EditText) view.findViewById(ResourcesId.inst().getId("id","tt_sms_login_phone_input"));
        loginLayout = (LinearLayout)view.findViewById(ResourcesId.inst().getId("id","ll_login"));
        clearPhone = (ImageView) view.findViewById(ResourcesId.inst().getId("id","tt_sms_login_phone_clear"));
        codeInput = (EditText) view.findViewById(ResourcesId.inst().getId("id","tt_sms_login_code_input"));
        clearCode = (ImageView) view.findViewById(ResourcesId.inst().getId("id","tt_sms_login_code_clear"));
        backBtn = (ImageView) view.findViewById(ResourcesId.inst().getId("id","iv_back_login_select"));
        resendBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id","tt_sms_login_resend_btn"));
        resendLayout = (RelativeLayout)view.findViewById(ResourcesId.inst().getId("id","tt_sms_login_resend_btn_rl"));
        enterBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id","tt_sms_login_enter_btn"));
        byMobileBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id","tt_sms_login_by_mobile"));
        // Enlarges the back button's touch area by 100 on each side.
        expandTouchArea(backBtn, 100, 100, 100, 100);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (phoneInput != null) {
            phoneInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Any exception from unregistering is ignored, so onPause always completes.
        try {
            unregisterSmsObserver();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countDownTimer != null) {
            // Refreshes the resend button at once on resume instead of waiting for the next tick.
            countDownTimer.tick();
        }
        try {
            registerSmsObserver();
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (!TextUtils.isEmpty(pageConfig.pendingMobile)) {
            pageConfig.mobile = pageConfig.pendingMobile;
            pageConfig.pendingMobile = null;
        }
        // 没有手机号时使用已保存的手机号
        if (TextUtils.isEmpty(pageConfig.mobile)) {
            phoneInput.setText(MobileManager.getInstance().getLastLoginMobile());
        } else {
            phoneInput.setText(pageConfig.mobile);
        }
        phoneInput.setSelection(phoneInput.getText().length());
    }
}
