/*
 * Base class for the login screens hosted by MobileActivity. It finds the shared title-bar views
 * when the view is created, builds an AccountApi and a WeakHandler once the activity exists, and
 * re-themes on resume when the host night mode changes. AccountApi replies come back through
 * handleMsg on that handler. Replies with what 10 drive the auth-code, token and game_login chain
 * until onLoginSuccess returns the user's ids to the activity as its result. Replies with what 11
 * either show a captcha dialog or log the failed stage and show the error. Subclasses supply the
 * page config, the theme refresh and the captcha submission, and helpers cover clear buttons,
 * keyboard focus, masked numbers and a reused progress dialog.
 */
package com.ss.union.login.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.gamecommon.lifecycle.BaseFragment;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.MobileManager;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.EventLogger;
import com.ss.union.login.sdk.app.IdRemapper;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.b.CaptchaDialogFragment;
import com.ss.union.login.sdk.model.LoginInfo;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.applog.AppLog;

import java.io.Serializable;

public abstract class BaseLoginFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener, WeakHandler.IHandler {
    /**
     * Reports the login_success and login_fail events whose names are chosen from the source type
     * in onLoginSuccess and handleMsg.
     */
    protected EventLogger eventLogger = new EventLogger("SDK_GAME");
    /**
     * Created lazily by showLoadingDialog and reused until onDestroyView dismisses it and drops
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Night mode last applied by applyTheme. onResume compares it with the host setting, and
     * onDestroyView resets it to false.
     */
    protected boolean darkMode;
    //主题view
    private View rootView;
    protected View titleBar;
    protected TextView tipView, titleView;
    private TextView backButton;
    protected AccountApi loginRequester;
    protected WeakHandler handler;
    private CaptchaDialogFragment captchaDialog;
    /**
     * Built by createPageConfig in onActivityCreated. onResume clears its enabled flag once the
     * page is shown.
     */
    protected MobileActivity.PageConfig pageConfig;
    /**
     * Token info saved from an AuthResult and then completed by the GameLoginMessage that follows.
     * A GameLoginMessage depends on an earlier AuthResult having set this field.
     */
    private LoginInfo userInfo;
    /**
     * Last bottom margin applied by adjustBottomMargin, in pixels. Repeated layout passes with the
     * same height are skipped by comparing against it.
     */
    int keyboardHeight;

    /**
     * Makes setupAutoShowKeyboard attach its listener and request focus only once.
     * onActivityCreated resets it when the page config is enabled.
     */
    private boolean focusBound = false;

    /**
     * Source types 2, 9 and 10 pick the success event name. Other types log nothing but still
     * return a result and finish. The ids go back as extras on RESULT_OK, and the activity closes.
     * With a null loginInfo, each extra is an empty string. needSetPhone 0 reports trackAuth 1,
     * and any other value reports 0.
     */
    private void onLoginSuccess(int type, LoginInfo loginInfo, int needSetPhone) {
        hideLoadingDialog();
        Activity activity = getActivity();
        if (activity != null) {
            if (2 == type) {
                eventLogger.reportEvent(activity, "login_success", "account_login_success");
            } else if (type == 9) {
                eventLogger.reportEvent(activity, "login_success", "authcode_login_success");
            } else if (type == 10) {
                eventLogger.reportEvent(activity, "login_success", "douyin_login_success");
            }
            SpipeData.instance().onUserInfoRefreshed(loginInfo);
            AppLog.trackAuth(getActivity(), needSetPhone == 0 ? 1 : 0);
            Intent intent = new Intent();
            // Long and Integer are cast to Serializable so both arms of each ternary share a type
            // with the empty string, which selects the putExtra(String, Serializable) overload.
            intent.putExtra("user_id", loginInfo == null ? "" : (Serializable) Long.valueOf(loginInfo.userId))
                    .putExtra("login_id", loginInfo == null ? "" : loginInfo.loginId)
                    .putExtra("user_type", loginInfo == null ? "" : (Serializable) Integer.valueOf(loginInfo.userType))
                    .putExtra("open_id", loginInfo == null ? "" : loginInfo.openId);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }


    /**
     * Grows the view's hit rectangle by the given pixels on each side and installs it as the
     * parent's touch delegate. For example, 10 on every side turns a 40x40 rect into 60x60. The
     * work is posted to the parent so getHitRect sees laid-out bounds. A view with no parent is
     * left unchanged, and a parent holds one delegate, so a later call on a sibling replaces this
     * one.
     */
    public static void expandTouchArea(final View view, final int left, final int top,
                                       final int right, final int bottom) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.left += left;
                rect.top += top;
                rect.right += right;
                rect.bottom += bottom;
                TouchDelegate touchDelegate = new TouchDelegate(rect, view);
                parent.setTouchDelegate(touchDelegate);
            }
        });

    }

    /**
     * Shows the button only while the field is focused and holds at least one character. An empty
     * or unfocused field hides it with GONE, so it takes no space.
     */
    private static void updateClearButtonVisibility(View clearButton, Editable text, boolean focused) {
        if (focused) {
            if (text.toString().length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the day or night variant of each shared resource through IdRemapper using darkMode.
     * Views missing from the layout are skipped. The subclass then restyles its own views.
     */
    private void applyTheme() {
        Resources resources = getResources();
        int id;
        if (rootView != null) {
            id = IdRemapper.remap(ResourcesId.inst().getId("color", "login_mask_bg"), darkMode);
            rootView.setBackgroundResource(id);
        }
        if (titleBar != null) {
            id = IdRemapper.remap(ResourcesId.inst().getId("drawable", "bg_titlebar"), darkMode);
            titleBar.setBackgroundResource(id);
        }
        if (titleView != null) {
            id = IdRemapper.remap(ResourcesId.inst().getId("color", "title_text_color"), darkMode);
            titleView.setTextColor(resources.getColor(id));
        }
        if (backButton != null) {
            id = IdRemapper.remap(ResourcesId.inst().getId("drawable", "btn_back"), darkMode);
            backButton.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        }
        onThemeChanged();
    }

    /**
     * Sets the container's bottom margin to bottomPixels, so an 820 px keyboard gives an 820 px
     * margin and 0 removes it. The update runs only when the value changes. The container's params
     * must be MarginLayoutParams, and any exception is caught and ignored.
     */
    protected void adjustBottomMargin(int bottomPixels, ViewGroup layoutContainer) {
        try {
            if (null != layoutContainer && keyboardHeight != bottomPixels) {
                keyboardHeight = bottomPixels;
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layoutContainer.getLayoutParams();
                // scroll to the same height with its keyboard
                param.setMargins(param.leftMargin, param.topMargin, param.rightMargin, keyboardHeight);
                layoutContainer.setLayoutParams(param);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Delegates to the host's showFragment. Outside a MobileActivity nothing happens.
     */
    protected void showFragment(Fragment fragment) {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            ((MobileActivity) getActivity()).showFragment(fragment);
        }
    }

    /**
     * Hides the loading dialog and asks the host to replace the current page, after marking a
     * non-null config enabled. Outside a MobileActivity nothing runs, not even the dialog hide.
     */
    protected void showFragmentWithConfig(Fragment fragment, MobileActivity.PageConfig config) {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            hideLoadingDialog();
            if (null != config) {
                config.enabled = true;
            }
            ((MobileActivity) getActivity()).replaceFragment(fragment, true);
        }
    }

    /**
     * The view only supplies the window token. Flags 0 hides the keyboard however it was shown.
     */
    protected void hideKeyboard(View view) {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Each time the field becomes empty, re-applies the hint color using the host night mode at
     * that moment rather than darkMode. Clearing the text after a theme change therefore shows the
     * current hint color.
     */
    protected void setupHintColor(final EditText editText, final Resources resources) {
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.toString().length() == 0) {
                        int id = IdRemapper.remap(ResourcesId.inst().getId("color", "edit_hint_color"), ArticleHost.getInstance().isNightMode());
                        editText.setHintTextColor(resources.getColor(id));
                    }
                }
            });
        }
    }

    /**
     * Ties a clear button to a field. Visibility is set at once, then kept in step by a focus
     * listener and a text watcher. A click empties the field, which fires the watcher and hides
     * the button. A focus listener already on the field is called after the new one rather than
     * lost.
     */
    protected void bindClearButton(final EditText editText, final View clearButton) {
        if (editText != null && clearButton != null) {
            updateClearButtonVisibility(clearButton, editText.getText(), editText.hasFocus());
            final View.OnFocusChangeListener oldListener = editText.getOnFocusChangeListener();
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus hides the button whatever the text holds.
                    if (editText == v) {
                        if (hasFocus) {
                            updateClearButtonVisibility(clearButton, editText.getText(), editText.hasFocus());
                        } else {
                            clearButton.setVisibility(View.GONE);
                        }
                    }
                    if (null != oldListener) {
                        oldListener.onFocusChange(v, hasFocus);
                    }
                }
            });
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editText.setText("");
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateClearButtonVisibility(clearButton, editable, editText.hasFocus());
                }
            });
        }
    }

    /**
     * Stores the number in both MobileManager and SpipeData. handleMsg later reads it back from
     * SpipeData into userInfo.mobile.
     */
    protected void saveMobile(String mobile) {
        MobileManager.getInstance().setLastLoginMobile(mobile);
        SpipeData.instance().setMobile(mobile);
    }

    /**
     * Called from the captcha dialog's confirm with the typed code and flag. dismissCaptcha runs
     * right after it returns.
     */
    protected abstract void onCaptchaSubmit(String code, int source);

    /**
     * True only for a captcha-type reply that arrives while the view and activity still exist.
     */
    protected final boolean isValidCaptchaMessage(Message msg) {
        return isViewReady()
                && getActivity() != null && null != msg && msg.obj instanceof AccountApi.CaptchaRequiredMessage;
    }

    /**
     * Replaces the middle four digits of each run of eleven digits, so 12345678901 becomes
     * 123****8901. Strings without such a run come back unchanged, and a null mobile throws.
     */
    protected String maskMobile(String mobile) {
        return mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }


    /**
     * Attaches a focus listener and posts a focus request to the view, once per reset of
     * focusBound. Any focus listener already on the view is still called after the new one.
     */
    protected void setupAutoShowKeyboard(final View view) {
        if (!focusBound) {
            final View.OnFocusChangeListener oldListener = view.getOnFocusChangeListener();
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Posting lets the focus change settle, and the checks skip the keyboard if
                    // the fragment lost its view or activity meanwhile. It is posted on both gain
                    // and loss of focus.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && isViewReady()) {
                                InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (null != manager) {
                                    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        }
                    });
                    if (null != oldListener) {
                        oldListener.onFocusChange(v, hasFocus);
                    }
                }
            });
            // Posted so focus is requested after the view is attached, which then fires the
            // listener above.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.requestFocus();
                }
            });
            focusBound = true;
        }
    }

    /**
     * Creates the dialog once, then shows it if hidden. setContentView comes after show so the
     * custom layout replaces the default content once the dialog window exists. Errors while
     * creating or showing are swallowed, so callers may get null back.
     */
    protected ProgressDialog showLoadingDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = AppUtil.createProgressDialog(getActivity(), ArticleHost.getInstance().isNightMode());
                progressDialog.setCanceledOnTouchOutside(false);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                progressDialog.setContentView(ResourcesId.inst().getId("layout", "progress_dialog_layout"));
            }
        } catch (Throwable t) {
            //ignored
        }
        return progressDialog;
    }

    /**
     * Does nothing when the dialog was never created or is already hidden. Errors from dismissing
     * are ignored.
     */
    protected void hideLoadingDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable t) {
            //ignored
        }

    }

    /**
     * Called at the end of applyTheme so subclasses restyle their own views for the current
     * darkMode.
     */
    protected abstract void onThemeChanged();

    /**
     * Called once per onActivityCreated, and may return null when the page has no config.
     */
    protected abstract MobileActivity.PageConfig createPageConfig();

    /**
     * Host's mobileInfo config, or null outside a MobileActivity.
     */
    protected MobileActivity.PageConfig getSecondaryConfig() {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            return ((MobileActivity) getActivity()).mobileInfo;
        }
        return null;
    }

    /**
     * Host's loginInfo config, or null outside a MobileActivity.
     */
    protected MobileActivity.PageConfig getPrimaryConfig() {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            return ((MobileActivity) getActivity()).loginInfo;
        }
        return null;
    }

    /**
     * Every reply is dropped once the view or activity is gone or obj is null. For what 11, a
     * CaptchaRequiredMessage that needs a captcha creates or reloads the dialog. Otherwise the
     * reply is a failure whose class names the stage logged with it: 2 for the auth code, 3 for
     * the token, 4 for game_login.
     */
    @Override
    public void handleMsg(Message msg) {
        if (isViewReady() && msg.obj != null && getActivity() != null) {
            // what 10 carries the success steps of one chain: AuthCodeResult code is exchanged
            // for a token, AuthResult triggers game_login, GameLoginMessage completes it. Each
            // step posts its reply back to this handler, so the steps must arrive in that order.
            if (msg.what == 10) {
                if (msg.obj instanceof AccountApi.AuthCodeResult) {
                    AccountApi.AuthCodeResult result = (AccountApi.AuthCodeResult) msg.obj;
                    Log.e(MobileActivity.TAG, "handleMsg: code换取token");
                    loginRequester.exchangeToken(handler, result.authType, result.authCode, 0);
                } else if (msg.obj instanceof AccountApi.AuthResult) {
                    //获取token成功 请求game_login
                    Log.e(MobileActivity.TAG, "handleMsg: 获取token成功 请求game_login--");
                    AccountApi.AuthResult result = (AccountApi.AuthResult) msg.obj;
                    // Kept in a field because the later GameLoginMessage only carries values to
                    // merge into this object.
                    userInfo = result.tokenInfo;

                    loginRequester.gameLogin(handler, userInfo.userId, 12, userInfo.accessToken, userInfo.openId, result.sourceType, result.loginType);
                } else if (msg.obj instanceof AccountApi.GameLoginMessage) {
                    Log.e(MobileActivity.TAG, "handleMsg: game_login调用成功-----");
                    // 获取用户信息
                    AccountApi.GameLoginMessage loginMessage = (AccountApi.GameLoginMessage) msg.obj;
                    // Merges the game_login fields into the token info. hasPlayed becomes
                    // onLoginSuccess's needSetPhone argument.
                    userInfo.userId = loginMessage.userId;
                    userInfo.openId = loginMessage.openId;
                    userInfo.loginId = loginMessage.loginId;

                    // The mobile comes from SpipeData, set earlier by saveMobile, not from this
                    // reply.
                    userInfo.mobile = SpipeData.instance().getMobile();
                    userInfo.gameId = loginMessage.gameId;
                    userInfo.playerId = loginMessage.playerId;
                    userInfo.avatar = loginMessage.avatar;
                    userInfo.nickname = loginMessage.nickname;
                    userInfo.authLevel = loginMessage.loginType;
                    userInfo.hasVerified = loginMessage.hasVerified;
                    userInfo.needVerify = loginMessage.needVerify;
                    onLoginSuccess(loginMessage.sourceType, userInfo, loginMessage.hasPlayed);

                } else if (msg.obj instanceof AccountApi.CaptchaRefreshMessage) {
                    // A refresh with no dialog open is ignored. The reloaded captcha gets an empty
                    // description.
                    if (null != captchaDialog) {
                        AccountApi.CaptchaRefreshMessage result = (AccountApi.CaptchaRefreshMessage) msg.obj;
                        captchaDialog.loadCaptcha(result.newCaptcha, "");
                    }
                }
            } else if (msg.what == 11) {
                if (msg.obj instanceof AccountApi.CaptchaRequiredMessage) {
                    final AccountApi.CaptchaRequiredMessage captchaMessage = (AccountApi.CaptchaRequiredMessage) msg.obj;
                    if (captchaMessage.needsCaptcha()) {
                        // The dialog is built once and then reloaded. Its listener captures this
                        // first message's apiCode for every later refresh.
                        if (null == captchaDialog) {
                            captchaDialog = CaptchaDialogFragment.newInstance(captchaMessage.captcha, captchaMessage.apiCode, new CaptchaDialogFragment.CaptchaListener() {
                                @Override
                                public void onRefresh() {
                                    loginRequester.getCaptcha(handler, captchaMessage.apiCode);
                                }

                                @Override
                                public void onConfirm(String code, int flag) {
                                    // Submits first so the subclass receives the code, then closes
                                    // and drops the dialog. The next captcha reply builds a new
                                    // one.
                                    onCaptchaSubmit(code, flag);
                                    dismissCaptcha();
                                }
                            });
                        } else {
                            captchaDialog.loadCaptcha(captchaMessage.captcha, captchaMessage.description);
                        }
                        // The tag lookup prevents a second show while a captcha dialog is already
                        // attached.
                        if (getActivity().getSupportFragmentManager().findFragmentByTag("captcha") == null) {
                            captchaDialog.show(getActivity().getSupportFragmentManager(), "captcha");
                        }
                    } else {
                        // Only the auth-code stage has no event for source type 10, while the
                        // token and game_login stages log one.
                        if (msg.obj instanceof AccountApi.AuthCodeResult) {
                            int type = ((AccountApi.AuthCodeResult) msg.obj).authType;
                            if (2 == type) {
                                eventLogger.reportEvent(getActivity(), "login_fail", "account_login_fail", 2L, ((AccountApi.AuthCodeResult) msg.obj).errorCode, ((AccountApi.AuthCodeResult) msg.obj).description);
                            } else if (type == 9) {
                                eventLogger.reportEvent(getActivity(), "login_fail", "authcode_login_fail", 2L, ((AccountApi.AuthCodeResult) msg.obj).errorCode, ((AccountApi.AuthCodeResult) msg.obj).description);
                            }
                        }
                        if (msg.obj instanceof AccountApi.AuthResult) {
                            AccountApi.AuthResult result = (AccountApi.AuthResult) msg.obj;
                            int type = result.sourceType;
                            if (2 == type) {
                                eventLogger.reportEvent(getActivity(), "login_fail", "account_login_fail", 3L, result.errorCode, result.description);
                            } else if (type == 9) {
                                eventLogger.reportEvent(getActivity(), "login_fail", "authcode_login_fail", 3L, result.errorCode, result.description);
                            } else if (type == 10) {
                                eventLogger.reportEvent(getActivity(), "login_fail", "douyin_login_fail", 3L, result.errorCode, result.description);
                            }
                        }
                        if (msg.obj instanceof AccountApi.GameLoginMessage) {
                            AccountApi.GameLoginMessage result = (AccountApi.GameLoginMessage) msg.obj;
                            int type = result.sourceType;
                            if (2 == type) {
                                eventLogger.reportEvent(getActivity(), "login_fail", "account_login_fail", 4L, result.errorCode, result.description);
                            } else if (type == 9) {
                                eventLogger.reportEvent(getActivity(), "login_fail", "authcode_login_fail", 4L, result.errorCode, result.description);
                            } else if (type == 10) {
                                eventLogger.reportEvent(getActivity(), "login_fail", "douyin_login_fail", 4L, result.errorCode, result.description);
                            }

                        }
                        // The error is shown for every failure that needs no captcha, after its
                        // event is logged.
                        loginRequester.showError(captchaMessage);
                        // A CaptchaRefreshMessage keeps the captcha dialog open so the user can retry
                        // against the refreshed image that the what 10 branch loads.
                        if (!(captchaMessage instanceof AccountApi.CaptchaRefreshMessage)) {
                            dismissCaptcha();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing the field makes the next captcha reply build a fresh dialog instead of reloading a
     * dismissed one.
     */
    protected void dismissCaptcha() {
        if (captchaDialog != null) {
            captchaDialog.dismiss();
            captchaDialog = null;
        }
    }

    /**
     * The default null leaves onGlobalLayout without effect. Subclasses return the view whose
     * bottom margin should follow the keyboard.
     */
    protected ViewGroup getLayoutContainer() {
        return null;
    }

    /**
     * Runs after onViewCreated, so backButton has already been looked up. The requester and
     * handler are created here, and handleMsg, the captcha listener and subclasses rely on them
     * existing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pageConfig = createPageConfig();
        if (pageConfig != null && pageConfig.enabled) {
            focusBound = false;
        }
        loginRequester = new AccountApi(getActivity());
        handler = new WeakHandler(this);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        hideKeyboard(backButton);
                        // Errors from the click, such as a null activity after detach, are printed
                        // instead of crashing.
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to the old view's activity window, so it is dismissed and dropped.
        // Resetting darkMode forces applyTheme on the next resume if night mode is on.
        darkMode = false;
        hideLoadingDialog();
        progressDialog = null;
        super.onDestroyView();
    }

    /**
     * The keyboard height is the root view height minus the bottom of the visible frame. For
     * example, 1920 − 1100 = 820 px when a keyboard covers the lower screen. Any bar below the
     * visible frame also counts toward the difference. The result becomes the container's bottom
     * margin.
     */
    @Override
    public void onGlobalLayout() {
        if (getActivity() != null) {
            Rect r = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int heightDiff = getActivity().getWindow().getDecorView().getRootView().getHeight() - r.bottom;
            adjustBottomMargin(heightDiff, getLayoutContainer());
        }
    }

    /**
     * Re-themes only when the host night mode differs from the last applied one. The config's
     * enabled flag is cleared once the page is showing, so only a later showFragmentWithConfig
     * sets it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        final boolean dark = ArticleHost.getInstance().isNightMode();
        if (darkMode != dark) {
            darkMode = dark;
            applyTheme();
        }
        if (pageConfig != null) {
            pageConfig.enabled = false;
        }
    }

    /**
     * Shared views are looked up by resource name. A missing id leaves its field null, which
     * applyTheme and onActivityCreated check for.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            rootView = view.findViewById(ResourcesId.inst().getId("id", "root_view"));
            titleBar = view.findViewById(ResourcesId.inst().getId("id", "title_bar"));
            titleView = (TextView) view.findViewById(ResourcesId.inst().getId("id", "title"));
            backButton = (TextView) view.findViewById(ResourcesId.inst().getId("id", "back"));
        }

    }
}
