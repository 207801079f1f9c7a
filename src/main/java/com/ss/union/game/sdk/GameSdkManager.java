/*
 * Singleton entry point of the game SDK that wires login, payment, play-time recording and
 * floating-view handling on top of BaseSdkManager. init builds the one instance after
 * SpipeData.init. The constructor sets up the pay manager, the screen-record settings and the
 * optional play-time recorder, then fetches the record-screen config on a background thread. A
 * payment goes from pay to checkVerifyCardId, which may first run identity certification, then to
 * handlePay, which logs the user in if needed before invokePay hands the request to SSPayManager.
 * onResume and onPause attach and detach the floating view and forward the events to AppLog.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ss.union.core.util.CheckUtils;
import com.ss.union.gamecommon.netlib.ApiClient;
import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.gamecommon.netlib.ResponseCallback;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.login.sdk.BaseSdkManager;
import com.ss.union.login.sdk.LoginConfig;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.login.sdk.c.IdVerifyFragment;
import com.ss.union.sdk.StringResolver;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.applog.AppLog;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;
import com.ss.union.sdk.videoshare.util.RecordFileUtils;
import com.ss.union.game.sdk.floating2view.FloatManager;

import java.util.ArrayList;

public class GameSdkManager extends BaseSdkManager {
    private static GameSdkManager instance;
    /**
     * Replaced by the sdk_name resource in loadSdkName, and stays "GameSdk" when that resource
     * cannot be read.
     */
    private static String sdkName = "GameSdk";

    private TTGameConfig config;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    };

    protected GameSdkManager(Context context, TTGameConfig config) {
        // super runs first so the base manager is set up before initModules, which stores config
        // before checkConfig's thread reads it.
        super(context, config);
        initModules(context, config);
        registerLifecycle(context);
    }

    public static GameSdkManager getInstance() {
        return CheckUtils.checkNotNull(instance, "GameSdk not init");
    }

    /**
     * Pays at once for a logged-in user. Otherwise it starts login and pays from the success
     * callback, so the payment resumes without the caller retrying. A failed login reports code -2
     * with a localized message, but only when both the activity and payCallback are non-null.
     */
    private void handlePay(final Activity activity, final PayRequestData payRequestData, final SSPayCallback payCallback, SpipeData spipeData) {
        if (spipeData.isLogin()) {
            invokePay(activity, payRequestData, payCallback);
            return;
        }
        reportUmeng("SDK_GAME", "pay_result", 1L, 0L, true, null);
        StatusCallback statusCallback = new StatusCallback() {
            @Override
            public void onSuccess(String loginId, long userId, String openId, int userType) {
                GameSdkManager.this.invokePay(activity, payRequestData, payCallback);
            }

            @Override
            public void onException(Exception exception) {
                if (activity != null) {
                    String message = activity.getResources().getString(ResourcesId.inst().getId("string",
                            "pay_result_login_fail"));
                    if (payCallback != null) {
                        payCallback.onPayResult(-2, message);
                    }
                }
            }
        };
        Log.e("snssdk", "handlePay: " + statusCallback);
        login(activity, statusCallback);
    }

    public static void init(Context context, TTGameConfig config) {
        // Double-checked locking means only the first call builds the instance, and any later call
        // is ignored whatever config it passes. SpipeData is initialised before construction, and
        // the SDK name is loaded afterwards.
        if (instance == null) {
            synchronized (GameSdkManager.class) {
                if (instance == null) {
                    SpipeData.init(context);
                    instance = new GameSdkManager(context, config);
                    loadSdkName(context);
                }
            }
        }
    }

    private void initModules(Context context, TTGameConfig config) {
        this.config = config;
        // Creating the settings singleton here is required: checkConfig's response handler uses
        // the no-argument getInstance, which throws IllegalStateException if this call had not
        // run.
        RecordScreenSettings.getInstance(context);
        SSPayManager.init(context, config);
        if (GameAppData.getShared().isPlayRecorderEnabled()) {
            PlayTimeRecorder.startRecorder(context);
        }
        checkConfig();
    }

    /**
     * Returns true when it started certification, in which case the payment continues later from
     * the verify callback. False means the caller should pay right away.
     */
    private boolean checkVerifyCardId(final Activity activity, final PayRequestData payRequestData, final SSPayCallback payCallback) {
        SpipeData spipeData = SpipeData.instance();
        boolean handled = false;
        if (spipeData.needUserVerifyCardID()) {
            setVerifyCallback(new VerifyCallback() {
                @Override
                public void onVerifyResult(int code, String msg) {
                    // The payment proceeds unless the user closed the verification screen while
                    // verification is mandatory; in that case the callback gets code 2. Either way
                    // the callback is cleared afterwards, so it serves one payment only.
                    if (code != IdVerifyFragment.resultClose || !SpipeData.instance().needUserMustVerifyCardID()) {
                        GameSdkManager.this.handlePay(activity, payRequestData, payCallback, SpipeData.instance());
                    } else if (payCallback != null) {
                        payCallback.onPayResult(2, "根据国家相关法律规定,您必须进行实名认证之后才能继续进行支付");
                    }
                    GameSdkManager.this.setVerifyCallback(null);
                }
            });
            MobileActivity.startCertification(activity, 8);
            handled = true;
        }
        return handled;
    }

    private void invokePay(Activity activity, PayRequestData payRequestData, SSPayCallback payCallback) {
        Log.e("snssdk", "invokePay: setUTAndOpenID");
        SSPayManager.getInstance().handlePay(activity, payRequestData, payCallback);
    }

    private static void loadSdkName(Context context) {
        if (context != null) {
            try {
                // Any failure, including a missing resource, is swallowed and the current name is
                // kept.
                sdkName = context.getResources().getString(StringResolver.getStringId("sdk_name"));
            } catch (Throwable e) {
            }
        }
    }

    private void registerLifecycle(Context context) {
        // registerActivityLifecycleCallbacks exists from API 14, the first level above
        // HONEYCOMB_MR2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && context != null) {
            Application application;
            if (context instanceof Application) {
                application = (Application) context;
            } else {
                // A non-Application context is resolved to its application context before
                // registering.
                application = (Application) context.getApplicationContext();
            }
            if (application != null) {
                application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // SSPayManager gets the result first, and the base class handles it only when the pay
        // manager reports that it did not.
        if (!SSPayManager.getInstance().handlePayResult(intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onResume(Activity activity) {
        if (activity != null) {
            AppLog.onActivityResume(activity);
            // The floating view is attached only for a logged-in user, while onPause detaches it
            // unconditionally.
            if (SpipeData.instance().isLogin()) {
                FloatManager.getInstance().attach(activity);
            }
        }
    }

    @Override
    public void login(Activity activity, StatusCallback statusCallback) {
        super.login(activity, statusCallback);
    }

    void pay(Activity activity, PayRequestData payRequestData, SSPayCallback payCallback) {
        SpipeData instance = SpipeData.instance();
        if (!checkVerifyCardId(activity, payRequestData, payCallback)) {
            handlePay(activity, payRequestData, payCallback, instance);
        }
    }

    @Override
    public String getSdkName() {
        return sdkName;
    }

    public void onPause(Activity activity) {
        if (activity != null) {
            AppLog.onActivityPause(activity);
            FloatManager.getInstance().detach();
        }
    }

    @Override
    public int getSdkVersionCode() {
        // This fixed value is also sent to the config endpoint as sdk_version_code.
        return 346;
    }

    void refreshFloatView(Activity activity) {
        // Detaching first lets the floating view be attached again to the given activity.
        FloatManager.getInstance().detach();
        FloatManager.getInstance().attach(activity);
    }

    @Override
    protected ArticleHost createArticleHost() {
        return new GameAppData(this);
    }

    @Override
    protected void attachFloatView(Activity activity) {
        FloatManager.getInstance().attach(activity);
    }


    public void checkConfig() {
        // Device and app details are gathered on a new thread, then posted as form fields to the
        // game config URL.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UrlBuilder urlBuilder = new UrlBuilder(LoginConfig.GAME_CONFIG);
                    ArrayList params = new ArrayList();
                    int sdkVersionCode = GameSdkManager.this.getSdkVersionCode();
                    int versionCode = AppUtil.getVersionCode(GameSdkManager.this.getContext(), GameSdkManager.this.getContext().getPackageName());
                    // Integer division by 1000: a reported 1800000 is sent as 1800.
                    int cpuFreq = RecordFileUtils.getCpuMaxFreq() / 1000;
                    // Divided by 1048576 (2^20), so 2147483648 is sent as 2048.
                    long ramMb = RecordFileUtils.getTotalMemory(GameSdkManager.this.getContext()) / 1048576;
                    params.add(new NameValuePair("sdk_version_code", sdkVersionCode + ""));
                    params.add(new NameValuePair("app_version_code", versionCode + ""));
                    params.add(new NameValuePair("client_id", GameSdkManager.this.config.getClientKey_one()));
                    // Always declares record-screen support as 1.
                    params.add(new NameValuePair("sup_record_screen", "1"));
                    params.add(new NameValuePair("ram_mem", ramMb + ""));
                    params.add(new NameValuePair("cpu_freq", cpuFreq + ""));
                    ApiClient.getInstance().postFormAsync(urlBuilder.toString(), params, new ResponseCallback() {
                        @Override
                        public void onSuccess(String body) {
                            RecordScreenOption recordScreenOption = new RecordScreenOption();
                            recordScreenOption.parse(body);
                            // The error number is stored for every parsed response. The switch,
                            // code and message are stored only when status is 0, so a failed
                            // response leaves their previous values in place.
                            RecordScreenSettings.getInstance().setErrno(recordScreenOption.status);
                            if (recordScreenOption.status == 0) {
                                RecordScreenSettings.getInstance().setStatus(recordScreenOption.screenSwitch);
                                RecordScreenSettings.getInstance().setCode(recordScreenOption.code);
                                RecordScreenSettings.getInstance().setMsg(recordScreenOption.message);
                            }
                        }

                        @Override
                        public void onFailure(HttpException httpException) {
                            Logger.e("snssdk", "checkConfig: onFailure()" + httpException.getMessage());
                        }
                    });
                } catch (Exception e) {
                    Logger.e("snssdk", "checkConfig:" + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void updateAnnounce(ArrayList<AnnounceInfo> announces) {
        // The listener is removed before handling, so this manager reacts to this announcement
        // update and no further ones unless registered again.
        SpipeData.instance().removeAnnouncementListener(this);
        // A null or empty list goes to onNoAnnounce.
        if (announces == null || announces.size() <= 0) {
            onNoAnnounce();
        } else {
            showAnnounce(announces);
        }
    }
}
