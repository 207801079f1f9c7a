/*
 * Abstract base that wires up SDK startup. The constructor keeps the context weakly and stores the
 * client keys from the game config. It then initializes the open API factory, resources and the
 * string type map, and finally runs initApp. initApp sets the log level, version info and device
 * id, and stops there in the message process. Otherwise it installs cookie handling, sets the
 * ArticleHost singleton, and registers with AppLog, Callbacks and NetworkUtils. It then loads
 * cached login data and calls onContextReady. Afterwards the instance acts as the network
 * environment, appending common parameters to each request. Subclasses customize it through
 * registerTypes, createArticleHost and getSdkVersion.
 */
package com.ss.union.sdk.article.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.bytedance.sdk.account.bdopen.impl.BDOpenConfig;
import com.bytedance.sdk.account.open.aweme.impl.TTOpenApiFactory;
import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.gamecommon.cookie.WebkitCookieHandler;
import com.ss.union.gamecommon.lifecycle.Callbacks;
import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.gamecommon.util.BuildConfigValue;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.StringResolver;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.AppEnvironment;
import com.ss.union.sdk.common.env.EnvProvider;
import com.ss.union.sdk.common.applog.AppLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 通用基础组件
 */
public abstract class BaseSdk
        implements Callbacks.ContextListener, NetworkUtils.ApplogWorker, NetworkUtils.MultiProcessSsidWorker, AppEnvironment {

    /**
     * Held weakly so the SDK does not keep the context alive. getContext and reportUmeng can
     * therefore see null once it is collected, and both check for that.
     */
    protected final WeakReference<Context> contextRef;

    private String versionName;
    /**
     * Stays -1 until loadVersionInfo reads the package info.
     */
    private int versionCode = -1;
    private String deviceId;
    private String clientKeyDouYin;

    /**
     * Subclasses may override this. A value above 0 makes appendCommonParams add "sdk_version",
     * and initSdkCommon passes it to AppLog.
     */
    public int getSdkVersion() {
        return 1;
    }

    private String clientKey;
    private SdkType sdkType;

    /**
     * The constructor calls the overridable registerTypes and createArticleHost before a
     * subclass's own field initializers run. Overrides must therefore not rely on subclass fields.
     */
    protected BaseSdk(Context context, TTGameConfig gameConfig, SdkType sdkType) {
        this.contextRef = new WeakReference<>(context);
        this.sdkType = sdkType;
        this.clientKey = gameConfig.getClientKey_one();
        this.clientKeyDouYin = gameConfig.getClientKey_DouYin();
        // If the open API factory fails to initialize, the exception is swallowed and construction
        // continues.
        try {
            BDOpenConfig config = new BDOpenConfig(gameConfig.getClientKey_DouYin());
            TTOpenApiFactory.init(config);
        } catch (Exception e) {
        }

        // Debug mode forces verbose logging. initDebugLevel can also turn verbose logging on, but
        // nothing here lowers the level.
        if (gameConfig.isDebug_mode()) {
            Logger.setLogLevel(Log.VERBOSE);
        }

        ResourcesId.init(context);
        BuildConfigValue.init(context);
        initTypeMap();

        initApp(context);
    }

    /**
     * The map starts empty and the base registerTypes adds nothing, so StringResolver receives an
     * empty map unless a subclass fills it.
     */
    private void initTypeMap() {
        HashMap<String, Integer> map = new HashMap<>();
        registerTypes(sdkType, map);
        StringResolver.register(map);
    }

    protected void registerTypes(SdkType sdkType, Map<String, Integer> map) {
    }

    /**
     * 初始化Cookie
     */
    private void initCookies(Context app) {
        // The sync manager instance is created before CookieManager is fetched, as older Android
        // versions require.
        CookieSyncManager.createInstance(app);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Sets the process-wide default CookieHandler. HTTP connections made through java.net then
        // use a handler built on the WebView cookie manager.
        CookieHandler.setDefault(new WebkitCookieHandler(cookieManager));
        if (Logger.debug()) {
            Logger.d("Process", " CookieManager = " + cookieManager.toString()
                    + " pid = " + String.valueOf(android.os.Process.myPid()));
        }
    }

    /**
     * Factory hook; initApp installs the result as the ArticleHost singleton before anything reads
     * it.
     */
    protected ArticleHost createArticleHost() {
        return new ArticleHost(this);
    }

    /**
     * Reads ArticleHost.getInstance(), so it must run after initApp has set the singleton.
     */
    private void initSdkCommon(Context context) {
        AppLog.setClientKey(clientKey);
        AppLog.setSdkVersion(getSdkVersion());
        AppLog.register(this);
        Callbacks.register(this);
        AppLog.register(ArticleHost.getInstance());
        AppLog.register(EnvProvider.get(context.getApplicationContext()));
    }

    @Override
    public void onContextReady(Context context) {
        // Forwards to the ArticleHost singleton, which initApp sets before it calls this method.
        ArticleHost.getInstance().onContextReady(context);
    }

    @Override
    public void getSSIDs(Context context, Map<String, String> map) {
        // NOOP
    }

    @Override
    public void getSSIDs(Map<String, String> map) {
        AppLog.fillDeviceParams(map);
    }

    /**
     * 初始化设备id
     */
    private void initDeviceId(Context app) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager gives "". Any exception from the lookup is caught, and a
            // null result is replaced with "" just below. After initialization, getDeviceId
            // therefore returns a non-null string.
            this.deviceId = telephonyManager != null ? telephonyManager.getDeviceId() : "";
            Log.e(getClass().getSimpleName(), "initDeviceID: deviceID==" + deviceId);
        } catch (Exception e) {
        }
        if (deviceId == null) {
            deviceId = "";
        }
    }

    /**
     * If getPackageInfo returns null, versionName stays null and versionCode stays -1. An unknown
     * package sets "-1" and -1 instead.
     */
    private void loadVersionInfo(Context app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            if (info != null) {
                this.versionName = info.versionName;
                this.versionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            this.versionName = "-1";
            this.versionCode = -1;
        }
    }

    private void initDebugLevel(Context app) {
        // The build DEBUG flag is checked first. Only when it is false does the code look for a
        // file such as <external storage>/Android/data/<package>/cache/debug.flag. A storage error
        // leaves debug off.
        boolean debug = BuildConfigValue.inst().DEBUG();

        // 外部存储缓存目录下存在 debug.flag 文件时开启调试日志
        if (!debug) {
            try {
                String packageName = app.getPackageName();
                String path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/cache/";
                debug = new File(path + "debug.flag").exists();
            } catch (Exception ignored) {
            }
        }

        if (debug) {
            Logger.setLogLevel(Log.VERBOSE);
        }
    }

    /**
     * Does nothing when the context is null or the event is empty. Only a non-empty type value and
     * a non-zero error code are added, so logEvent(ctx, "login", null, 0) tracks "login" under
     * "SDK_GAME" with an empty JSON object.
     */
    public void logEvent(Context context, String event, String event_type_value, int error_code) {
        if (context == null || TextUtils.isEmpty(event)) {
            return;
        }
        JSONObject extraJson = new JSONObject();
        try {
            if (!TextUtils.isEmpty(event_type_value)) {
                extraJson.put("event_type_value", event_type_value);
            }
            if (error_code != 0) {
                extraJson.put("error_code", error_code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.trackEventWithParams(context, "SDK_GAME", event, extraJson);
    }

    /**
     * Uses the stored weak context, so the event is dropped without notice once that context has
     * been collected.
     */
    public void reportUmeng(String event, String label, long acc, long duration, boolean isMainThread, JSONObject extra) {
        Context context = this.contextRef.get();
        if (context != null) {
            AppLog.trackEventInternal(context, "umeng", event, label, acc, duration, isMainThread, extra);
        }
    }

    public String getClientKey() {
        return clientKey;
    }

    protected void initApp(Context context) {
        initDebugLevel(context);
        loadVersionInfo(context);
        initDeviceId(context);
        // Version info and device id are still loaded in the message process. Everything below
        // runs only in other processes.
        boolean inMessageProcess = ToolUtils.isMessageProcess(context);
        if (inMessageProcess) {
            // 消息进程中不执行以下初始化
            return;
        }

        // 初始化Cookie管理
        initCookies(context);

        Context app = context.getApplicationContext();
        // The singleton is set before Callbacks.register and initSdkCommon, both of which read
        // ArticleHost.getInstance().
        ArticleHost.setInstance(createArticleHost());

        Callbacks.register(ArticleHost.getInstance());
        // 初始化SDKCommon
        initSdkCommon(context);

        AppUtil.setAppContext(app);

        NetworkUtils.setApplogWoker(this);
        NetworkUtils.setAppContext(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // On API levels below FROYO, HTTP keep-alive is turned off for the whole process.
            System.setProperty("http.keepAlive", "false");
        }

        // 同步读取缓存的登陆信息
        SpipeData.instance().loadData(context, SpipeData.instance().getMOpenID());
        // Runs last, after the cached login data has been loaded synchronously on the calling
        // thread.
        onContextReady(context);
    }

    @Override
    public void appendCommonParams(List<NameValuePair> pairs, boolean isPost) {
        // Each parameter is added only when present. For example, client key "k", an empty DouYin
        // key, sdk version 1 and a live context give client_key=k, sdk_version=1 and
        // package=<package name>.
        final String clientKey = getClientKey();
        if (!StringUtils.isEmpty(clientKey)) {
            pairs.add(new NameValuePair("client_key", clientKey));
        }
        final String clientKeyDouyin = getClientKeyDouYin();
        if (!StringUtils.isEmpty(clientKeyDouyin)) {
            pairs.add(new NameValuePair("client_key_douyin", clientKeyDouyin));
        }
        final int sdkVersion = getSdkVersion();
        if (sdkVersion > 0) {
            pairs.add(new NameValuePair("sdk_version", String.valueOf(sdkVersion)));
        }
        try {
            Context context = getContext();
            if (context != null) {
                pairs.add(new NameValuePair("package", context.getPackageName()));
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public String getSdkName() {
        return "AbsSdk";
    }

    @Override
    public Context getContext() {
        // Guards against a null reference as well as a collected context; either case returns
        // null.
        return contextRef != null ? contextRef.get() : null;
    }

    @Override
    public String getVersionName() {
        return this.versionName;
    }

    @Override
    public int getVersionCode() {
        return this.versionCode;
    }

    @Override
    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public void onApiSample(boolean success, String apiName, long duration, Throwable e) {
        // NOOP
    }

    public String getClientKeyDouYin() {
        return clientKeyDouYin;
    }
}
