/*
 * Signs a user in with a mobile number and password. onCreateView binds the views, onCreate picks
 * the starting number from the "mobile" argument or the last login, and onActivityCreated builds
 * the validator and wires the inputs and buttons. submitLogin validates the fields, stores the
 * number in the shared pageConfig and sends the login request. The reply comes back through
 * handleMsg: success requests an auth code, and failure is logged and may show a dialog.
 * pageConfig.mobile is copied from the mobile field on pause and written back into it on
 * view-state restore, so the typed number survives recreation.
 */
package com.ss.union.login.sdk.fragment;

import android.content.DialogInterface;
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
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.Validator;
import com.ss.union.login.sdk.MobileManager;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.RouteBuilder;
import com.ss.union.sdk.article.base.ArticleHost;

public class PasswordLoginFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {
    private TextView titleDesc;
    private TextView loginBtn;
    private LinearLayout mobileLayout;
    private EditText passwordInput;
    private ImageView clearPassword;
    private EditText mobileInput;
    private ImageView clearMobile;
    private View mobileFrame;
    private View passwordFrame;
    private TextView directLoginBtn;
    private Validator validator;
    /**
     * Starting number for this screen, taken from the "mobile" argument or else the last login
     * number; onActivityCreated copies it into pageConfig.mobile only when it is non-empty.
     */
    private String mobile;

    /**
     * Each flag is read and cleared in onResume, so each return is reported once.
     */
    private boolean returnedFromRegister = false;
    private boolean returnedFromForgetPwd = false;

    /**
     * Assumes msg.obj is an AccountApi.MobilePasswordResult with a non-empty alertText; handleMsg calls
     * this only after checking both. OK sends the user to the login selection screen with the
     * primary config, and Cancel only closes the dialog.
     */
    private void showFailDialog(final Message msg){
        ArticleHost.getInstance().createDialogBuilder(getActivity())
                .setMessage(((AccountApi.MobilePasswordResult)msg.obj).alertText)
                .setPositiveButton(ResourcesId.inst().getId("string", "label_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The login selection screen is opened with the primary config,
                                // while this fragment itself runs on the secondary config returned
                                // by createPageConfig.
                                showFragmentWithConfig(RouteBuilder.create(MobileLoginSelectFragment.class).build(), getPrimaryConfig());
                            }
                        })
                .setNegativeButton(ResourcesId.inst().getId("string", "label_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    private void submitLogin() {
        // validator is only built in onActivityCreated, so this must not run before that. When any
        // rule fails, nothing is logged, saved or sent.
        if (validator.check()) {
            eventLogger.reportEvent(getActivity(), "account_login_window", "account_login_btn_click");
            // 提交数据之前，强制隐藏键盘
            hideKeyboard(mobileInput);
            // 回传手机号
            pageConfig.mobile = mobileInput.getText().toString();
            // 保存手机号
            saveMobile(pageConfig.mobile);

            // 提交数据
            showLoadingDialog();
            // The first attempt passes a null captcha code. onCaptchaSubmit repeats the same
            // request with the code the user entered. The password is read from its field each
            // time and is never stored.
            loginRequester.loginByMobilePassword(handler, pageConfig.mobile, passwordInput.getText().toString(), null);
        }
    }

    @Override
    protected void onCaptchaSubmit(String code, int source) {
        // The mobile comes from pageConfig.mobile, as last set by submitLogin or onPause, rather
        // than from the field, while the password is read fresh from its field.
        loginRequester.loginByMobilePassword(handler, pageConfig.mobile, passwordInput.getText().toString(), code);
    }

    @Override
    protected MobileActivity.PageConfig createPageConfig() {
        // Both this fragment and SmsLoginFragment use the secondary config, so pageConfig fields
        // such as mobile and pendingMobile are shared between the two screens.
        return getSecondaryConfig();
    }

    @Override
    protected void onThemeChanged() {
    }

    /**
     * Messages failing the captcha check are dropped. what == 10 with MobilePasswordResult is treated as
     * success and hands result.ticket to getAuthCode while the loading dialog stays up. Other
     * MobilePasswordResult results are logged and close the dialog. A non-empty alertText shows the fail
     * dialog instead of the base handling.
     */
    @Override
    public void handleMsg(Message msg) {
        if (!isValidCaptchaMessage(msg)) {
            return;
        }

        if (msg.obj instanceof AccountApi.MobilePasswordResult) {
            AccountApi.MobilePasswordResult result = (AccountApi.MobilePasswordResult) msg.obj;
            if (msg.what == 10) {
                loginRequester.getAuthCode(handler, result.ticket, 2);
                return;
            } else {
                // Failure reports the server error code and log id under "account_login_fail"
                // before the dialog is hidden.
                eventLogger.reportEvent(getActivity(), "login_fail", "account_login_fail", 1L, result.errorCode, result.logId);
            }
            hideLoadingDialog();

            if (!StringUtils.isEmpty(result.alertText)){
                showFailDialog(msg);
                return;
            }
        }
        // Reached by messages that are not MobilePasswordResult, and by failed results whose
        // alertText is empty.
        super.handleMsg(msg);
    }

    @Override
    protected ViewGroup getLayoutContainer() {
        return mobileLayout;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // When the arguments exist but hold no "mobile" key, mobile is null here, and
            // onActivityCreated then leaves pageConfig.mobile unchanged.
            mobile = args.getString("mobile");
        } else {
            mobile = MobileManager.getInstance().getLastLoginMobile();
        }

        eventLogger.reportEvent(getActivity(), "account_login_window", "window_show");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!StringUtils.isEmpty(mobile)) {
            pageConfig.mobile = mobile;
        }

        // Expected mobile length from the "mobile_max_length" integer resource; it is used both by
        // the length rule and by the choice of which field gets the keyboard.
        int maxLenght = getActivity().getResources().getInteger(
                ResourcesId.inst().getId("integer", "mobile_max_length"));

        // Rules run in this order: mobile not empty, mobile length exactly maxLenght, password not
        // empty, password without Chinese characters.
        validator = Validator.with(getActivity())
                .notEmpty(mobileInput, ResourcesId.inst().getId("string", "error_mobile_empty"))
                .lengthEqual(mobileInput, maxLenght, ResourcesId.inst().getId("string", "error_mobile_length"))
                .notEmpty(passwordInput, ResourcesId.inst().getId("string", "error_password_empty"))
                .noChineseChar(passwordInput, ResourcesId.inst().getId("string", "error_password_chinese"));

        setupHintColor(mobileInput, getResources());
        bindClearButton(mobileInput, clearMobile);
        setupHintColor(passwordInput, getResources());
        bindClearButton(passwordInput, clearPassword);

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false in every case leaves the IME's default handling of the action in
                // place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLogin();
                }
                return false;
            }
        });

        // The fragment itself is registered as the global layout listener for the mobile field's
        // view tree.
        mobileInput.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // 手机号完整时直接输入密码，否则先输入手机号
        if(TextUtils.isEmpty(pageConfig.mobile) || pageConfig.mobile.length() != maxLenght) {
            setupAutoShowKeyboard(mobileInput);
        } else {
            setupAutoShowKeyboard(passwordInput);
        }

        loginBtn.setSelected(true);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });

        directLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "account_login_window", "switch_to_authcode_btn_click");
                // The SMS login screen opens with the primary config and receives no "mobile"
                // argument.
                showFragmentWithConfig(RouteBuilder.create(SmsLoginFragment.class).build(), getPrimaryConfig());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view id is resolved by name through ResourcesId rather than through generated R
        // constants.
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "mobile_login_fragment"), container, false);
        titleDesc = (TextView)view.findViewById(ResourcesId.inst().getId("id","title_desc"));
        loginBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "login_btn"));
        mobileLayout = (LinearLayout)view.findViewById(ResourcesId.inst().getId("id","ll_login_mobile"));
        passwordInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "password_input"));
        clearPassword = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "clear_password"));
        mobileInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "mobile_input"));
        clearMobile = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "clear_mobile"));
        mobileFrame = view.findViewById(ResourcesId.inst().getId("id", "mobile_frame"));
        passwordFrame = view.findViewById(ResourcesId.inst().getId("id", "password_frame"));
        directLoginBtn = (TextView)view.findViewById(ResourcesId.inst().getId("id", "direct_login"));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the typed number in pageConfig so onViewStateRestored can put it back into the
        // field.
        pageConfig.mobile = mobileInput.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (returnedFromForgetPwd) {
            returnedFromForgetPwd = false;
            eventLogger.reportEvent(getActivity(), "forget_psw_back1");
        }

        if (returnedFromRegister) {
            returnedFromRegister = false;
            eventLogger.reportEvent(getActivity(), "register_back1");
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A pending mobile replaces pageConfig.mobile once and is then cleared, so later restores
        // use the normal mobile value.
        if (!TextUtils.isEmpty(pageConfig.pendingMobile)) {
            pageConfig.mobile = pageConfig.pendingMobile;
            pageConfig.pendingMobile = null;
        }
        mobileInput.setText(pageConfig.mobile);
        // Moves the cursor to the end of the restored number.
        mobileInput.setSelection(mobileInput.getText().length());
    }
}
