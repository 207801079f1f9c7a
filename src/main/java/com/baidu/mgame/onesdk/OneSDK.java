/*
 * Connects the game to the bundled channel SDK (SsGameApi) and the OneSDK server, through one
 * shared instance. A login runs SsGameApi.login, then verifySession sends the channel ids to the
 * server; the uid and token the server returns are kept in fields and reused by pay. pay needs
 * that login: it registers the order with syncOrderNoNetWork and opens the channel payment only
 * with the order id the server returns. openLogin(Map) and extendInfoSubmit set extendInfo and
 * serverId, which later logins and orders carry. init must run before login, pay or exit, because
 * it creates manager.
 */
package com.baidu.mgame.onesdk;

import android.text.TextUtils;

import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.baidu.mgame.onesdk.callbacks.OneSdkHttpListener;
import com.baidu.mgame.onesdk.manager.PreventAddictionManager;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneSDK for the Toutiao channel: login and pay go through the bundled game SDK (SsGameApi) and
 * are verified and registered with the OneSDK server. The game calls the public channel
 * functions by name (see Pre) and gets results through OneSDKListener codes.
 */
public class OneSDK extends PreventAddictionManager {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one object and its
     * login state.
     */
    private static OneSDK mInstance;

    /**
     * Null until init runs; onDestroy checks for null, the login, pay and exit paths do not.
     */
    private OneSDKManager manager;
    /**
     * Empty until a server login check succeeds; pay refuses to start while it is empty.
     */
    private String uid = "";
    private String token = "";
    /**
     * Stays "0" until extendInfoSubmit gets a non-empty serverId; login and order requests send
     * the current value.
     */
    private String serverId = "0";
    /**
     * Kept across logins: a later openLogin without extendInfo sends the earlier value again.
     */
    private String extendInfo = "";

    public static synchronized OneSDK getInstance() {
        if (mInstance == null) {
            mInstance = new OneSDK();
        }
        return mInstance;
    }

    @Override
    public void init() {
        // The manager is created before the INIT_SUCCESS callback, so a game that logs in from
        // that callback finds it ready.
        manager = new OneSDKManager(this);
        isOpenLogCos(Config.clientIdToutiao);
        preventAddictionData();
        onCallBack(OneSDKListener.INIT_SUCCESS, "init success");
    }

    public void openLogin() {
        startLogin();
    }

    /**
     * @param params extendInfo: sent to the OneSDK server with the login
     */
    public void openLogin(Map params) {
        // Only a present, non-null extendInfo replaces the stored one.
        if (params != null && params.get("extendInfo") != null) {
            extendInfo = String.valueOf(params.get("extendInfo"));
        }
        startLogin();
    }

    private void startLogin() {
        manager.osLifeCallBack(5, OneSDKManager.buildEventMap("Login_begin"));
        manager.loadingH5webBeforeLogin();
        // activity is the one given to Pre.init(Activity); the channel login is only the first
        // step, and success is reported only after the server check.
        SsGameApi.login(activity, new StatusCallback() {
            @Override
            public void onSuccess(String loginId, long userId, String openId, int userType) {
                verifySession(loginId, userId, openId, userType);
            }

            @Override
            public void onException(Exception e) {
                // The channel may pass a null exception, in which case LOGIN_FAIL carries a null
                // message.
                String msg = e == null ? null : e.getMessage();
                manager.osLifeCallBack(8, OneSDKManager.buildLoginChannelMap("Login_channel_fail", "-1", msg));
                onCallBack(OneSDKListener.LOGIN_FAIL, msg);
            }
        });
    }

    /**
     * Has the OneSDK server check the channel login; its user (uid, token) is the game's user.
     */
    private void verifySession(String loginId, long userId, String openId, int userType) {
        // open_id and user_type go to the server as a JSON string and are kept in Special_json
        // once the login succeeds.
        final JSONObject special = new JSONObject();
        try {
            special.put("open_id", openId);
            special.put("user_type", userType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("uapi_key", Config.clientIdToutiao);
        params.put("uid", String.valueOf(userId));
        params.put("token", loginId);
        params.put("serverid", serverId);
        params.put("ext", extendInfo);
        params.put("Special_json", special.toString());
        sessionVerification(params, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String content) {
                try {
                    // If content is not JSON, uid and token keep their earlier values and the
                    // login is still reported as successful; optString gives "" for a missing key.
                    JSONObject json = new JSONObject(content);
                    uid = json.optString("uid");
                    token = json.optString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setSPUid(uid);
                setToken(token);
                Special_json = special.toString();
                onCallBack(OneSDKListener.LOGIN_SUCCESS, content);
                manager.loadingH5webAfterLogin(uid);
                certificationStateServers(Config.clientIdToutiao);
            }

            @Override
            public void onError(int code, String msg) {
                // The two login-limit codes reach the game unchanged and every other error becomes
                // LOGIN_FAIL; the message is the code, "&" and the text, e.g. code c with message
                // m gives "c&m".
                int result = (code == OneSDKListener.LOGIN_LIMIT_NEW || code == OneSDKListener.LOGIN_LIMIT_OLD)
                        ? code : OneSDKListener.LOGIN_FAIL;
                onCallBack(result, code + "&" + msg);
            }
        });
    }

    /**
     * @param params orderNo, money (yuan), productId, productName, extendInfo
     */
    public void pay(Map params) {
        if (TextUtils.isEmpty(uid)) {
            onCallBack(OneSDKListener.PAYMENT_FAIL, "-1&not login");
            return;
        }
        // valueOf turns a missing key into "", so a missing money value fails parsing below and
        // ends as PAYMENT_FAIL.
        final String orderNo = valueOf(params, "orderNo");
        final String money = valueOf(params, "money");
        final String productName = valueOf(params, "productName");
        final String ext = valueOf(params, "extendInfo");
        final int totalFee;
        try {
            // Money in yuan becomes hundredths (fen) for the channel, e.g. "6.48" gives 648 and
            // "10" gives 1000; digits beyond the second decimal are dropped by intValue ("6.485"
            // gives 648).
            totalFee = new BigDecimal(money).movePointRight(2).intValue();
        } catch (NumberFormatException e) {
            onCallBack(OneSDKListener.PAYMENT_FAIL, "-1&invalid money " + money);
            return;
        }
        // The uid is captured so the callbacks of this order report the user who placed it, even
        // if a login changes the field meanwhile.
        final String payUid = uid;
        manager.osLifeCallBack(11, OneSDKManager.buildPayChannelMap("shopping_begin", payUid));

        Map<String, String> order = new HashMap<String, String>();
        order.put("userId", payUid);
        order.put("userToken", token);
        order.put("gameKey", Config.clientIdToutiao);
        order.put("orderNo", orderNo);
        // The server gets the money string in yuan as passed in; only the channel payment gets the
        // fen value.
        order.put("payfee", money);
        order.put("serverId", serverId);
        order.put("ext", ext);
        order.put("productcode", valueOf(params, "productId"));
        syncOrderNoNetWork(order, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, final String orderId) {
                // Without a server order id the channel payment is never opened.
                if (TextUtils.isEmpty(orderId)) {
                    onCallBack(OneSDKListener.PAYMENT_FAIL_GET_ORDERNO, "-1&empty order id");
                    return;
                }
                JSONObject sync = new JSONObject();
                try {
                    sync.put("oneSDKTradeNo", orderId);
                    sync.put("gameTradeNo", orderNo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The game learns both trade numbers before the player pays, so it can match later
                // results to its own order.
                onCallBack(OneSDKListener.SYNCORDER_SUCCESS, sync.toString());
                saveHistory("syncOrder", orderNo, money, payUid);
                // The server's order id is the channel order number, and totalFee is in fen.
                SsGameApi.pay(activity, new PayRequestData(orderId, totalFee, productName), new SSPayCallback() {
                    @Override
                    public void onPayResult(int payCode, String msg) {
                        onChannelPayResult(payCode, msg, payUid, orderNo, orderId, money, productName, ext);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                syncOrderOnError(code, msg);
            }
        });
    }

    private void onChannelPayResult(int payCode, String msg, String payUid, String orderNo, String orderId,
                                    String money, String productName, String ext) {
        // Channel code 0 is success, -1 is cancel and any other code is failure, reported as
        // "code&msg", e.g. 3 and "x" give "3&x".
        if (payCode == 0) {
            manager.osLifeCallBack(3, OneSDKManager.buildPayChannelMap("shopping", payUid, orderNo, money, productName));
            JSONObject result = new JSONObject();
            try {
                result.put("gameTradeNo", orderNo);
                // The channel and OneSDK trade numbers are the same server order id.
                result.put("channelTradeNo", orderId);
                result.put("oneSDKTradeNo", orderId);
                result.put("extendInfo", ext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onCallBack(OneSDKListener.PAYMENT_SUCCESS, result.toString());
        } else if (payCode == -1) {
            manager.osLifeCallBack(12, OneSDKManager.buildPayChannelMap("Pay_cancel", payUid));
            onCallBack(OneSDKListener.PAYMENT_CANCEL, msg);
        } else {
            manager.osLifeCallBack(13, OneSDKManager.buildPayChannelMap("Pay_channel_fail", payUid, String.valueOf(payCode), msg));
            onCallBack(OneSDKListener.PAYMENT_FAIL, payCode + "&" + msg);
        }
    }

    public void createFloatButton() {
        SsGameApi.refreshFloatView(activity);
    }

    /**
     * Role data of the game; its serverId is sent with later logins and orders.
     *
     * @param params roleId (required), serverId, roleName, roleLevel, ...
     */
    public void extendInfoSubmit(Map params) {
        // An empty roleId fails the submit before serverId is touched.
        String roleId = valueOf(params, "roleId");
        if (TextUtils.isEmpty(roleId)) {
            onCallBack(OneSDKListener.SUBMITROLEINFO_FAIL, "roleId is empty");
            return;
        }
        String sid = valueOf(params, "serverId");
        // An empty serverId keeps the earlier one, so a role submit without it does not reset
        // orders to "0".
        if (!TextUtils.isEmpty(sid)) {
            serverId = sid;
        }
        onCallBack(OneSDKListener.SUBMITROLEINFO_SUCCESS, "roleId=" + roleId + "&serverId=" + serverId);
    }

    /**
     * The channel has no exit screen: the game is told to exit at once.
     */
    public void exitSDK() {
        // The exit event is logged with an empty map, then EXIT_GAME is sent right away with no
        // confirmation step.
        manager.osLifeCallBack(4, new HashMap<String, Object>());
        onCallBack(OneSDKListener.EXIT_GAME, "exit");
    }

    @Override
    public String getSdkChannel() {
        return Config.channelName;
    }

    @Override
    public String getSubSdkChannel() {
        return "";
    }

    /**
     * @return the version part of Config.customVersion (after "_")
     */
    @Override
    public String getSdkVersion() {
        // Takes the text after the first "_": "10527542_1.6.0" gives "1.6.0"; without "_" indexOf
        // returns -1, so the whole string is returned.
        return Config.customVersion.substring(Config.customVersion.indexOf('_') + 1);
    }

    @Override
    public void onResume() {
        // The parent's resume runs before the channel's.
        super.onResume();
        SsGameApi.onResume(activity);
    }

    @Override
    public void onPause() {
        SsGameApi.onPause(activity);
    }

    @Override
    public void onDestroy() {
        // manager is null if init never ran.
        if (manager != null) {
            manager.onDestroy();
        }
        unRegisterTimeBc();
        // Channel and manager cleanup run before the parent's onDestroy.
        super.onDestroy();
    }

    /**
     * A null map, a missing key or a null value gives ""; other values go through String.valueOf,
     * e.g. the Integer 6 gives "6".
     */
    private static String valueOf(Map params, String key) {
        Object value = params == null ? null : params.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
