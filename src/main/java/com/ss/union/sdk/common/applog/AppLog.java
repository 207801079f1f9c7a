/*
 * Gathers device and user identity for analytics logging and sends tracked events through one
 * lazily created AppLog, held in a static field guarded by a lock. The static track methods all
 * lead to trackEventInternal. It drops an event when logging is disabled, when no instance exists
 * yet, or when category or tag is empty, and otherwise hands it to the instance's onEvent.
 * Construction fills the request header through initParams, then initialize loads the persisted
 * access token. The action reaper and the default uncaught-exception handler start only once the
 * params are ready and the phone-state permission is granted, or when startActionReaper is called
 * later. Session updates can replace the access token, which is then written to both the header
 * and preferences.
 */
package com.ss.union.sdk.common.applog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.gamecommon.applog.BaseAppLog;
import com.ss.union.gamecommon.applog.BaseAppLogSender;
import com.ss.union.gamecommon.applog.BaseAppLogStats;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.util.AppUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLog extends BaseAppLog {

    /**
     * Static, so it is read when initParams builds the header, and read live by fillDeviceParams
     * and getClientKey.
     */
    private static String clientKey = "";
    /**
     * Empty until loadAccessToken or onSessionUpdated sets it; it belongs to the instance, so
     * getAccessToken returns null before getInstance has run.
     */
    private String accessToken = "";
    /**
     * Copied into the header only by initParams, which the constructor calls, so a later
     * setSdkVersion does not change a header already built.
     */
    private static int sdkVersion = 1;

    /**
     * Package-private and returned by getReportKeys here, in AppLogSender and in AppLogStats, so
     * all three report the same key set and editing it changes all of them.
     */
    static final String[] reportKeys = {
        "appkey",
        "udid",
        "openudid",
        "sdk_version",
        "package",
        "channel",
        "display_name",
        "app_version",
        "version_code",
        "timezone",
        "access",
        "os",
        "os_version",
        "os_api",
        "brand",
        "device_model",
        "language",
        "resolution",
        "display_density",
        "mc",
        "carrier",
        "clientudid",
        "install_id",
        "device_id",
        "sig_hash",
        "aid",
        "push_sdk",
        "rom",
        "access_token",
        "client_key",
        "ut",
        "open_id",
        "build_serial",
    };

    public static void setSdkVersion(int sdkVersion) {
        AppLog.sdkVersion = sdkVersion;
    }


    /**
     * Asks the instance to register again only if at least one value changed. An empty or null
     * openId never overwrites the stored one, and with no instance yet the new values are stored
     * without a register request.
     */
    public static void setUserIdentity(int clientType, String openId) {
        boolean changed = false;

        if (BaseAppLog.clientType.get() != clientType) {
            BaseAppLog.clientType.set(clientType);
            changed = true;
        }
        if (!TextUtils.isEmpty(openId) && !openId.equals(BaseAppLog.openId)) {
            BaseAppLog.openId = openId;
            changed = true;
        }
        if (instance != null && changed) {
            // 如果有更新，需要发register
            instance.requestRegister(true);
        }
    }

    public static void trackAuth(Context context, int isFirstAuth) {
        JSONObject params = new JSONObject();
        try {
            params.put("is_new_auth", isFirstAuth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.trackEventInternal(context, "umeng", "SDK_GAME", "auth", 0, 0, true, params);
    }

    public static void trackPay(Context context, String event, String eventTypeValue, int amount) {
        JSONObject params = new JSONObject();
        try {
            // pay_amount is amount / 100 by integer division, so 1999 gives 19 while
            // real_pay_amount keeps 1999.
            params.put("pay_amount", amount / 100);
            params.put("real_pay_amount", amount);
            params.put("event_type_value", eventTypeValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.trackEventInternal(context, "umeng", "PaySDK", event, 0, 0, true, params);
    }

    public static void trackEvent(Context context, String eventName, String eventCategory) {
        AppLog.trackEventInternal(context, "umeng", eventName, eventCategory, 0, 0, true, null);
    }


    public static void trackEventWithValue(Context context, String eventName, String eventCategory, long value, JSONObject extraParam) {
        AppLog.trackEventInternal(context, "umeng", eventName, eventCategory, value, 0, true, extraParam);
    }

    /**
     * The only wrapper where the caller picks the category and is_ad is passed as false.
     */
    public static void trackEventWithDuration(Context context, String category, String tag, String label, long value, long ext_val) {
        AppLog.trackEventInternal(context, category, tag, label, value, ext_val, false, null);
    }

    /**
     * @param context   unused; the existing instance is used
     * @param category  category
     * @param tag       tag
     * @param label     label
     * @param value     Numeric value associated with the event or 0
     * @param ext_value Numeric value associated with the event or 0
     * @param is_ad     flag passed through to onEvent
     * @param json_obj  event Extra param
     */
    public static void trackEventInternal(Context context, String category, String tag, String label, long value, long ext_value,
        boolean is_ad, JSONObject json_obj) {
        // Read the field once so the null check and the call use the same instance; a disabled
        // AppLog tracks nothing.
        AppLog state = disabled ? null : instance;
        // Events are dropped, not queued, when no instance exists, so anything tracked before init
        // is lost.
        if (state == null) {
            Logger.w("AppLog", "null context when onEvent");
        } else if (StringUtils.isEmpty(category) || StringUtils.isEmpty(tag)) {
            // 非法数据，抛弃
        } else {
            state.onEvent(category, tag, label, value, ext_value, is_ad, json_obj);
        }
    }

    public static void trackEventWithParams(Context context, String eventName, String eventCategory, JSONObject extraParam) {
        AppLog.trackEventInternal(context, "umeng", eventName, eventCategory, 0, 0, true, extraParam);
    }

    public static void setClientKey(String clientKey) {
        AppLog.clientKey = clientKey;
    }

    public static void fillDeviceParams(Map<String, String> map) {
        // The instance is read under the lock so the disabled check and the read agree. Each key
        // below is put only when its value is non-null, so otherwise any existing map entry is
        // left as it was.
        AppLog state = null;
        synchronized (lock) {
            if (!disabled) {
                state = instance;
            }
        }
        if (state != null) {
            String openUdid = state.openUdid;
            if (openUdid != null) {
                map.put("openudid", openUdid);
            }
            String clientUdid = state.clientUdid;
            if (clientUdid != null) {
                map.put("clientudid", clientUdid);
            }
            String installId = state.installId;
            if (installId != null) {
                map.put("install_id", installId);
            }
            String deviceId = state.deviceId;
            if (deviceId != null) {
                map.put("device_id", deviceId);
            }
            String at = state.accessToken;
            if (at != null) {
                map.put("access_token", at);
            }
            String ck = AppLog.clientKey;
            if (ck != null) {
                map.put("client_key", ck);
            }
            // openId is the static field from BaseAppLog that setUserIdentity updates, shared by
            // the whole process.
            String oid = openId;
            if (oid != null) {
                map.put("open_id", oid);
            }
        }
    }


    /**
     * Only creates the instance; it does nothing when logging is disabled.
     */
    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * An empty or unchanged string, or a missing instance, enqueues nothing; otherwise a UA_UPDATE
     * action carrying the new string is queued on the instance.
     */
    public static void updateUserAgent(String uaString) {
        if (instance != null && !StringUtils.isEmpty(uaString)) {
            if (!uaString.equals(userAgent)) {
                BaseAppLog.Action event = new BaseAppLog.Action(BaseAppLog.ActionType.UA_UPDATE);
                event.data = uaString;
                instance.enqueueAction(event);
            }
        }
    }

    /**
     * Creates the single instance on the first call, from the application context so that no
     * Activity is retained. Once disabled it returns null even if an instance exists, so callers
     * must handle null.
     */
    public static AppLog getInstance(final Context context) {
        synchronized (lock) {
            if (disabled) {
                return null;
            }
            if (instance == null) {
                instance = new AppLog(context.getApplicationContext());
                if (Logger.debug()) {
                    Logger.d("Process",
                            " AppLog = " + instance.toString() + " pid = " + String.valueOf(android.os.Process.myPid()));
                }

            }
        }
        return instance;
    }

    /**
     * track 和 untrack 需要在 Activity 调用
     *
     * @param context Activity context
     */
    public static void onActivityResume(Context context) {
        // Non-Activity contexts are ignored; a call with an Activity also creates the instance if
        // needed.
        if (context instanceof Activity) {
            final AppLog state = getInstance(context);
            if (state != null) {
                state.onActivityResumed((Activity) context);
            }
        }
    }

    public static String getClientKey() {
        return clientKey;
    }

    /**
     * 需要确保和 onActivityResume 对应
     *
     * @param context Activity context
     */
    public static void onActivityPause(Context context) {
        if (context instanceof Activity) {
            final AppLog state = getInstance(context);
            if (state != null) {
                state.onActivityPaused((Activity) context);
            }
        }
    }

    public static String getAccessToken() {
        return (instance != null) ? instance.accessToken : null;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getDeviceId() {
        return (instance != null) ? instance.deviceId : null;
    }

    /**
     * Reads the token that onSessionUpdated persisted. An empty stored value leaves the header
     * untouched, and a failing read is swallowed, keeping the current accessToken.
     */
    private void loadAccessToken() {
        SharedPreferences sp = appContext.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        try {
            accessToken = sp.getString("access_token", "");
            if (!StringUtils.isEmpty(accessToken)) {
                header.put("access_token", accessToken);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected BaseAppLogStats createStatsManager(Context context) {
        return AppLogStats.getInstance(context);
    }

    @Override
    protected BaseAppLogSender createEventSender(JSONObject parameters) {
        // The sender shares the queue, the active flag, the buffer and the callback with this
        // instance, so it sends the entries this AppLog queues.
        return new AppLogSender(appContext, parameters, pendingEntries, senderActive, logBuffer, sendCallback);
    }

    @Override
    protected void onSessionUpdated(JSONObject config, boolean appBackground) {
        super.onSessionUpdated(config, appBackground);
        // A null config still runs the base update but skips the token check and the saving.
        if (config != null) {
            // 处理 access_token 的变更
            boolean dirty = false;
            String at = config.optString("access_token", "");
            // Only a non-empty, different token replaces the current one, so an empty token in
            // config never clears it; for example, stored "a" and config "b" set both the header
            // and preferences to "b".
            if (!StringUtils.isEmpty(at) && !at.equals(accessToken)) {
                accessToken = at;
                dirty = true;
            }
            final SharedPreferences sp = appContext.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            if (dirty) {
                try {
                    header.put("access_token", accessToken);
                } catch (Exception e) {
                }
                edit.putString("access_token", accessToken);
            }
            // apply runs even when nothing changed, and it writes asynchronously, so the value may
            // reach storage after this method returns.
            edit.apply();
            saveConfig(); // 保存配置
        }
    }

    @Override
    protected boolean initParams(JSONObject params, Context context) {
        try {
            // At construction accessToken is still empty here; loadAccessToken, which initialize
            // runs afterwards, puts the stored token into the header.
            params.put("access_token", accessToken);
            params.put("client_key", clientKey);
            params.put("sdk_version", sdkVersion);
        } catch (Exception e) {
            Logger.w("AppLog", "init exception: " + e);
            // Returning false leaves paramsReady false, so startActionReaper never starts the
            // reaper.
            return false;
        }
        return super.initParams(params, context);
    }

    @Override
    protected String[] getReportKeys() {
        return reportKeys;
    }

    @Override
    protected String getRegisterUrl() {
        return "https://applog.example/service/2/device_register/";
    }

    @Override
    protected void initialize() {
        super.initialize();
        loadAccessToken();
    }

    public class ActionReaper extends BaseActionReaper {
        public ActionReaper() {
            super();
        }
    }

    /**
     * The paramsReady and reaperStarted checks make the reaper start at most once. The method is
     * public, so it can also be called after construction, for example once the permission has
     * been granted.
     */
    public void startActionReaper() {
        if (paramsReady && !reaperStarted) {
            Log.e("AppLog", "startActionReaper: 启动日志系统");
            new ActionReaper().start();
            reaperStarted = true;
            previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // If this AppLog is already the default handler, the saved previous handler is cleared
            // so it does not chain to itself; otherwise the old handler is kept and this one is
            // installed.
            if (previousExceptionHandler == this) {
                previousExceptionHandler = null;
            } else {
                Thread.setDefaultUncaughtExceptionHandler(this);
            }
        }
    }

    private AppLog(Context context) {
        super(context);
        // Order matters: the header must be filled before initialize, whose loadAccessToken then
        // adds the stored token to it.
        paramsReady = initParams(header, context);
        initialize();

        // Without READ_PHONE_STATE the reaper is not started here, and nothing starts it until
        // startActionReaper is called.
        if (AppUtil.checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            Log.e("AppLog", "AppLog: 有权限直接进行初始化");
            startActionReaper();
        }
    }

    /**
     * Guards creation and the disabled check in getInstance and fillDeviceParams; the other static
     * methods read instance without it.
     */
    private static final Object lock = new Object();

    private static AppLog instance;
}
