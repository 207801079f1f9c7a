/*
 * Hosts a set of login-related screens (password, SMS and auto login, account switching, bind
 * prompts, ID verification, announcements, screen recording) as fragments inside one activity. The
 * static start methods put a flow code into the launch intent, and init reads it into flowType and
 * then asks for any missing phone-state, SMS and storage permissions. Once the phone-state
 * permission is held, the flow runs at once if a device id already exists; otherwise the activity
 * registers as an ArticleHost callback, starts initialisation and shows a progress view until
 * onInitFinished dispatches. dispatchFlow turns the flow code into a fragment and, for some flows,
 * stores the local phone number in mobileInfo first. If the user refuses the phone-state
 * permission, a dialog either asks again or opens the settings screen; giving up finishes with
 * result code 1000 and an error extra.
 */
package com.ss.union.login.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.game.sdk.RecordScreenSettings;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ContactsUtil;
import com.ss.union.gamecommon.util.DeviceUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.login.sdk.app.ActivityNavigator;
import com.ss.union.login.sdk.app.EventLogger;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bindphone.BindPhoneSmsFragment;
import com.ss.union.login.sdk.c.IdVerifyFragment;
import com.ss.union.login.sdk.fragment.AnnouncePopFragment;
import com.ss.union.login.sdk.fragment.AutoLoginFragment;
import com.ss.union.login.sdk.fragment.BindTipsFragment;
import com.ss.union.login.sdk.fragment.ChangeUserFragment;
import com.ss.union.login.sdk.fragment.MobileLoginSelectFragment;
import com.ss.union.login.sdk.fragment.PasswordLoginFragment;
import com.ss.union.login.sdk.fragment.SmsLoginFragment;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.sdk.article.base.activity.BaseActivity;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.applog.AppLog;
import com.ss.union.sdk.videoshare.record.ScreenRecordFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Every flow shows its screen in the fragment_container view. flowType is read once in init and
 * then drives each later call to dispatchFlow.
 */
public class MobileActivity extends BaseActivity implements ArticleHost.Callback {

    public static final String BUNDLE_ANNOUNCE_KEY = "announces";
    public static final String BUNDLE_MOBILE = "mobile";
    /**
     * Intent extra holding the flow code; when the extra is absent, init falls back to FLOW_LOGIN.
     */
    public static final String BUNDLE_FLOW_TYPE = "flow_type";
    public static final String BUNDLE_ACCESS_TOKEN = "access_token";
    public static final String BUNDLE_EXPIRES_IN = "expires_in";
    public static final String BUNDLE_UID = "user_id";
    public static final String BUNDLE_UID_TYPE = "user_type";
    public static final String BUNDLE_OPEN_ID = "open_id";
    public static final String BUNDLE_REAL_TOKEN = "login_id";
    public static final String BUNDLE_CAPTCHA_DATA = "captcha_data";
    /**
     * Read only in init; of the starters here, only startScreenRecord sets it to true.
     */
    public static final String KEY_IS_BG_TRANSPARENT = "bg_transparent";
    public static final String LOGIN_REQUEST_FROM = "from";
    public static final String BUNDLE_CAPTCHA_SCENARIO = "captcha_scenario";
    /**
     * token过期登录
     */
    public static final String TOKEN_EXPIRED_TO_LOGIN = "token_expired";
    /**
     * Flow codes switched on in dispatchFlow. Any other value makes the activity finish at once
     * with RESULT_OK.
     */
    public static final int FLOW_BIND = 0x4;
    public static final int FLOW_LOGIN = 0x2;
    public static final int FLOW_LOGIN_SMS_CODE = 0x9;
    public static final int FLOW_LOGIN_SELECT_CODE = 0xa;
    public static final int FLOW_LOGIN_AUTO_CODE = 0xb;
    public static final int FLOW_LOGIN_CHANGE_ACCOUNT = 0xc;
    public static final int FLOW__VISITOR_BIND_TIPS = 0xd;
    public static final int FLOW__ANNOUNCE__CODE = 0xe;
    public static final int FLOW_CERTIFICATION = 0x8;
    public static final int FLOW_SCREEN_RECORD = 0x10;
    public static final String TAG = MobileActivity.class.getSimpleName();
    public static final String VISITOR_LOGIN_MOBILE = "游客账号";
    /**
     * Matched in onRequestPermissionsResult, while REQUEST_CODE_PERMISSION_MANAGER is matched in
     * onActivityResult after the system settings screen returns.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 0x01;
    public static final int REQUEST_CODE_PERMISSION_MANAGER = 0x10;
    public static final int REQUEST_WX_PAY_CODE = 0xf;
    /**
     * Shown while waiting for ArticleHost initialisation and hidden in onInitFinished. It is
     * null-checked because findViewById returns null when the layout lacks the id.
     */
    private View progressView;

    /**
     * Sends the permission-refusal dialog events: window shown, settings button and close button.
     */
    EventLogger statsReporter = new EventLogger("SDK_GAME");

    /**
     * The defaults mark an unset entry: an empty mobile and token, retryInterval -1 and lastSendTime 0. Three
     * separate instances hold login, mobile and extra data.
     */
    public static class PageConfig {
        public String mobile = "";
        public int retryInterval = -1;
        public long lastSendTime = 0;
        boolean enabled = false;
        public String token = "";
        public String pendingMobile;
    }
    PageConfig loginInfo = new PageConfig();
    /**
     * Of the three, only mobileInfo is written in this class: dispatchFlow puts the local number
     * into mobileInfo.mobile for the login, SMS login, change-account and bind-tips flows.
     */
    PageConfig mobileInfo = new PageConfig();
    PageConfig extraInfo = new PageConfig();

    private int flowType = FLOW_LOGIN;

    /**
     * 开始指定的流程，必要时先等待初始化完成
     *
     * @param flowType 流程类型
     */
    private void startFlow(int flowType) {
        // A non-empty device id is taken to mean that initialisation is done, so the fragment can
        // be shown straight away.
        if (!StringUtils.isEmpty(AppLog.getDeviceId())) {
            dispatchFlow(flowType);
        } else {
            // The callback is added before startInit, so a completion reported from inside
            // startInit can still reach onInitFinished.
            ArticleHost.getInstance().addCallback(this);
            ArticleHost.getInstance().startInit(this);
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 登录流程
     *
     * @param activity    activity
     * @param requestCode requestCode
     */
    public static void startSelectCode(Activity activity, int requestCode) {
        startWithFlowType(activity, requestCode, FLOW_LOGIN_SELECT_CODE);
    }

    /**
     * Each starter builds the same launch and differs only in its extras. The request code lets
     * the caller match this activity's result, for example 1000 on permission refusal.
     */
    private static void startWithFlowType(Activity activity, int requestCode, int flowType) {
        ActivityNavigator.ActivityStarter.of(activity)
                .setTargetActivity(MobileActivity.class)
                .putInt(BUNDLE_FLOW_TYPE, flowType)
                .setRequestCode(requestCode)
                .start();
    }
    /**
     * The announcement list travels as a parcelable list under BUNDLE_ANNOUNCE_KEY and is read
     * back by the FLOW__ANNOUNCE__CODE case in dispatchFlow.
     */
    private static void startWithAnnounces(Activity activity, int requestCode, int flowType, ArrayList<AnnounceInfo> announceInfo) {
        ActivityNavigator.ActivityStarter.of(activity)
                .setTargetActivity(MobileActivity.class)
                .putInt(BUNDLE_FLOW_TYPE, flowType)
                .putParcelableList(BUNDLE_ANNOUNCE_KEY, announceInfo)
                .setRequestCode(requestCode)
                .start();
    }

    private static void startWithTransparency(Activity activity, int requestCode, int flowType, boolean isBgTransparency) {
        ActivityNavigator.ActivityStarter.of(activity)
                .setTargetActivity(MobileActivity.class)
                .putInt(BUNDLE_FLOW_TYPE, flowType)
                .putBoolean(KEY_IS_BG_TRANSPARENT, isBgTransparency)
                .setRequestCode(requestCode)
                .start();
    }

    public static void startAnnounceCode(Activity activity, int requestCode, ArrayList<AnnounceInfo> announceInfos) {
        MobileActivity.startWithAnnounces(activity, requestCode, FLOW__ANNOUNCE__CODE, announceInfos);
    }
    /**
     * Called either directly, when a device id exists, or from onInitFinished, so it may run on
     * whichever thread ArticleHost uses for its callback.
     */
    private void dispatchFlow(int flowType) {
        String localMobile = "";
        // Reading the number can throw, for example without the phone-state permission. Every
        // Throwable is swallowed, which leaves localMobile as the empty string.
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
            } else {
                localMobile = ContactsUtil.getLocalMobile(tm);
            }
        } catch (Throwable e) {
        }
        switch (flowType) {
            case FLOW_BIND:
                showFragment(new BindPhoneSmsFragment());
                break;
            case FLOW_LOGIN:
                mobileInfo.mobile = localMobile;
                showFragment(new PasswordLoginFragment());
                break;
            case FLOW_CERTIFICATION:
                showFragment(new IdVerifyFragment());
                break;
            case FLOW_LOGIN_SMS_CODE:
                mobileInfo.mobile = localMobile;
                showFragment(new SmsLoginFragment());
                break;
            case FLOW_LOGIN_SELECT_CODE:
                showFragment(new MobileLoginSelectFragment());
                break;
            case FLOW_LOGIN_CHANGE_ACCOUNT:
                mobileInfo.mobile = localMobile;
                // With no stored user ids there is no account to switch to, so the selection
                // screen is shown instead of the account switcher.
                if (SpipeData.instance().getUserIDs().isEmpty()) {
                    showFragment(new MobileLoginSelectFragment());
                } else {
                    showFragment(new ChangeUserFragment());
                }
                break;
            case FLOW_LOGIN_AUTO_CODE:
                showFragment(new AutoLoginFragment());
                break;
            case FLOW__ANNOUNCE__CODE:
                // The list comes from the launch intent. If the extra is missing,
                // getParcelableArrayListExtra returns null and that null is passed on.
                showFragment(AnnouncePopFragment.newInstance(getIntent()
                        .getParcelableArrayListExtra(MobileActivity.BUNDLE_ANNOUNCE_KEY), 0));
                break;
            case FLOW__VISITOR_BIND_TIPS:
                mobileInfo.mobile = localMobile;
                showFragment(new BindTipsFragment());
                break;
            case FLOW_SCREEN_RECORD:
                showFragment(new ScreenRecordFragment());
                break;
            // An unknown code, such as one passed by hand through BUNDLE_FLOW_TYPE, ends the
            // activity as a success.
            default:
                setResult(RESULT_OK);
                finish();
                break;

        }
    }

    /**
     * 切换账号
     */
    public static void startChangeAccount(Activity activity, int requestCode) {
        startWithFlowType(activity, requestCode, FLOW_LOGIN_CHANGE_ACCOUNT);
    }

    /**
     * 自动登录
     */
    public static void startAutoCode(Activity activity, int requestCode) {
        startWithFlowType(activity, requestCode, FLOW_LOGIN_AUTO_CODE);
    }

    /**
     * 实名认证
     */
    public static void startCertification(Activity activity, int requestCode) {
        startWithFlowType(activity, requestCode, FLOW_CERTIFICATION);
    }

    /**
     * 录屏流程(透明背景)
     */
    public static void startScreenRecord(Activity activity, int requestCode) {
        startWithTransparency(activity, requestCode, FLOW_SCREEN_RECORD, true);
    }


    /**
     * 权限被拒绝时带上错误信息结束当前页面
     */
    private void finishOnPermissionDenied() {
        // Result code 1000 with an "error" string extra tells the caller that the flow stopped
        // because a permission was refused.
        Intent intent = new Intent();
        intent.putExtra("error", "用户需要申请权限后重新进入游戏");
        setResult(1000, intent);
        finish();
    }

    /**
     * Only permissions not yet granted are requested. For example, if READ_PHONE_STATE is held but
     * SMS and storage are not, a two-element array is requested and the answer arrives in
     * onRequestPermissionsResult. If all three are held, the flow starts without any prompt.
     */
    private void requestPhonePermissions() {
        List<String> permissions = new ArrayList<>();
        if (!AppUtil.checkPermissionGranted(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!AppUtil.checkPermissionGranted(getApplicationContext(), Manifest.permission.READ_SMS)) {
            permissions.add(Manifest.permission.READ_SMS);
        }
        if (!AppUtil.checkPermissionGranted(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissions.isEmpty()) {
            //权限已经获取到，直接开始登录流程
            startFlow(flowType);
        } else {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                REQUEST_CODE_PERMISSIONS);
            return;
        }

    }

    /**
     * 录屏设置有错误码时重新检查配置
     */
    private void recheckRecordConfig() {
        // A non-zero error number from the record settings triggers a new config check; zero
        // leaves it alone.
        if (RecordScreenSettings.getInstance().getErrno() != 0) {
            GameSdkManager.getInstance().checkConfig();
        }
    }

    @Override
    public void init() {
        super.init();
        Log.e(TAG, "init: 执行初始化");
        // Resizes the window when the soft keyboard opens, so input fields in the login fragments
        // stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        progressView = findViewById(ResourcesId.inst().getId("id", "progress_view"));
        // flowType must be set before requestPhonePermissions, because that call can start the
        // flow synchronously when nothing is missing.
        flowType = getIntent().getIntExtra(BUNDLE_FLOW_TYPE, FLOW_LOGIN);
        requestPhonePermissions();
        if (getIntent().getBooleanExtra(KEY_IS_BG_TRANSPARENT, false)) {
            getWindow().setBackgroundDrawableResource(ResourcesId.inst().getId("color", "transparent"));
        }
    }

    /**
     * Passes false, so the back-stack pop branch of replaceFragment is never taken from here.
     */
    public void showFragment(Fragment fragment) {
        replaceFragment(fragment, false);
    }

    /**
     * There are three cases. A null fragment list gives a plain replace with no animation. With
     * checkBackStack set and a non-empty back stack, the given fragment is not shown at all; the
     * top entry is popped instead. Otherwise the fragment replaces the container's content with
     * slide animations. commitAllowingStateLoss lets a commit after onSaveInstanceState go through
     * instead of throwing, at the cost of possibly losing that state.
     */
    public void replaceFragment(Fragment fragment, boolean checkBackStack) {
        if (getSupportFragmentManager().getFragments() == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(ResourcesId.inst().getId("id", "fragment_container"), fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
        } else if (checkBackStack && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popFragment();
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The arguments are, in order: enter, exit, pop-enter and pop-exit animations.
            transaction.setCustomAnimations(ResourcesId.inst().getId("anim", "slide_in_right"),
                ResourcesId.inst().getId("anim", "slide_out_left"),
                ResourcesId.inst().getId("anim", "slide_in_left"),
                ResourcesId.inst().getId("anim", "slide_out_right"));
            transaction.replace(ResourcesId.inst().getId("id", "fragment_container"), fragment, fragment.getClass().getSimpleName());
            transaction.commitAllowingStateLoss();

        }
    }

    @Override
    public void onInitFinished() {
        try {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            dispatchFlow(flowType);
            ArticleHost.getInstance().removeCallback(this);
            recheckRecordConfig();
        } catch (Exception e) {
        }
    }

    @Override
    public int getLayoutId() {
        return ResourcesId.inst().getId("layout", "mobile_activity");
    }

    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //选择了 把权限打开或者拒绝
        if (requestCode == REQUEST_CODE_PERMISSION_MANAGER) {
            if (AppUtil.checkPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                Log.e(TAG, "onActivityResult: 已经获取了权限");
                startFlow(flowType);
            } else {
                Log.e(TAG, "onActivityResult: 拒绝获取了权限");
                finishOnPermissionDenied();
            }
        }
    }
    /**
     * Held weakly and used only by onDestroy to dismiss a dialog that is still showing.
     */
    private WeakReference<AlertDialog> errorDialog;

    @Override
    public void onBackPressed() {
        // Fragments get the first chance to consume back presses. If none does and the back stack
        // is empty, the activity finishes as a success instead of falling through to the default
        // behaviour.
        if (!BackHandlerHelper.handleBackPress(this)) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setResult(RESULT_OK);
                ActivityNavigator.finishActivity(this, true, true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "MobileActivity onDestroy: ");
        ArticleHost.getInstance().removeCallback(this);
        if (errorDialog != null && errorDialog.get() != null) {
            errorDialog.get().dismiss();
            errorDialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent: ");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted, and it is ignored. Only
        // READ_PHONE_STATE is checked, so refusing SMS or storage still lets the flow continue.
        if (requestCode == REQUEST_CODE_PERMISSIONS && grantResults.length > 0) {
            if (AppUtil.checkPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                if (!StringUtils.isEmpty(AppLog.getDeviceId())) {
                    Log.e(TAG, "onRequestPermissionsResult: 同步");
                    dispatchFlow(flowType);
                } else {
                    Log.e(TAG, "onRequestPermissionsResult: 异步 ");
                    ArticleHost.getInstance().addCallback(this);
                    // This path passes the application context to startInit, while startFlow
                    // passes the activity.
                    ArticleHost.getInstance().startInit(getApplicationContext());
                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Records that the refusal window is about to be shown, both through
                // GameSdkManager and through statsReporter.
                GameSdkManager.getInstance().reportUmeng("SDK_GAME",
                    "authority_refuse_window",
                    0L,
                    0L,
                    true,
                    null);
                statsReporter.reportEvent(this, "authority_refuse_window", "window_show");
                //拒绝了权限后提示引导页
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                ) {
                    //之前被拒绝并且选择了不再询问
                    AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("获取设备权限")
                        .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                DeviceUtils.goPermissionSettings(MobileActivity.this, REQUEST_CODE_PERMISSION_MANAGER);
                                statsReporter.reportEvent(MobileActivity.this, "authority_refuse_window", "refuse_set_btn_click");
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                statsReporter.reportEvent(MobileActivity.this, "authority_refuse_window", "refuse_close_btn_click");
                                finishOnPermissionDenied();
                            }
                        }).setCancelable(false)
                        .setMessage("为了能够唯一识别一个游戏用户,我们需要获取设备特征号的权限;否则,你将无法正常使用登录功能")
                        .create();
                    // Stored before show(), so onDestroy can dismiss the dialog even if the
                    // activity is destroyed while it is visible.
                    errorDialog = new WeakReference<>(dialog);
                    dialog.show();
                } else {
                    //拒绝了权限后再次请求
                    AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("获取设备权限")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                // Asks again only for permissions that are still missing; if by
                                // now all are held, the flow starts directly.
                                requestPhonePermissions();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                finishOnPermissionDenied();
                            }
                        }).setCancelable(false)
                        .setMessage("为了能够唯一识别一个游戏用户,我们需要获取设备特征号的权限;否则,你将无法正常使用登录功能")
                        .create();
                    errorDialog = new WeakReference<>(dialog);
                    dialog.show();
                }
            }
        }
    }
}
