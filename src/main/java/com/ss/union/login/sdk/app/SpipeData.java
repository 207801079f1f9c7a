/*
 * Keeps the signed-in user's session in one process-wide object, mirrors it to SharedPreferences,
 * and runs the logout, announcement and voucher requests. init must run before instance(), which
 * throws until then. Network callbacks post Messages to a handler on the main looper, so handleMsg
 * updates the session, reports errors and notifies listeners on that thread. Most per-user reads
 * and writes pick the settings file from the current mOpenId, so they follow whichever user was
 * loaded or refreshed last. A shared users file records the last open id and the set of open ids
 * that have logged in.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.gamecommon.netlib.ApiClient;
import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.gamecommon.netlib.ResponseCallback;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.SharedPrefsEditorCompat;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakContainer;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.game.sdk.floating2view.FloatManager;
import com.ss.union.login.sdk.LogoutCallback;
import com.ss.union.login.sdk.LoginConfig;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.login.sdk.model.LoginInfo;
import com.ss.union.sdk.common.applog.AppLog;
import com.ss.union.sdk.common.applog.AppLogStats;
import com.ss.union.sdk.pay.SSPayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WeakHandler.IHandler so that messages sent through mHandler arrive in handleMsg.
 */
public final class SpipeData implements WeakHandler.IHandler {

    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_AVATAR_URL = "avatar_url";
    public static final String KEY_LAST_LOGIN_UID = "last_uid";
    public static final String KEY_LOGIN_UID_SET = "login_users";
    public static final String KEY_SCREEN_NAME = "screen_name";
    public static final String KEY_UID_TYPE = "uid_type";
    public static final int MSG_USER_INFO_OK = 1001;
    public static final String SETTING_SP = "com.ss.spipe_setting";
    public static final String USERS_SP = "com.ss.spipe_user";
    /**
     * Works out to 1017, and MSG_LOGOUT_ERROR to 1018. handleMsg switches on these codes, so each
     * must stay distinct from the others below.
     */
    private static final int MSG_LOGOUT_OK = MSG_USER_INFO_OK + 16;
    private static final int MSG_LOGOUT_ERROR = MSG_USER_INFO_OK + 17;
    private static final String KEY_APP_USER_KEY = "user_key";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PLAYER_ID = "player_id";
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_EXPIRED_IN = "expired_in";
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_USER_GENDER = "user_gender";
    private static final String KEY_USER_VERIFIED = "user_verified";
    private static final String KEY_USER_NEED_VERIFY = "need_verify";
    private static final String KEY_USER_DESCRIPTION = "user_description";
    private static final String KEY_USER_SCORE = "user_score";
    private static final String KEY_UPLOAD_AUTHORIZATION = "upload_authorization";
    private static final String KEY_TOKEN_LOGIN_ID = "login_id";
    private static final String KEY_USER_PAY_TYPE = "user_pay_type";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String PKG_NAME = "com.ss.spipe";
    public static final String TAG = "snssdk";
    /**
     * Works out to 1059, then 1060 for announce success, 1061 for voucher error and 1062 for
     * voucher success.
     */
    private static final int MSG_QUERY_ANNOUNCE_ERROR = MSG_LOGOUT_ERROR + 41;
    private static final int MSG_QUERY_ANNOUNCE_SUCCESS = MSG_QUERY_ANNOUNCE_ERROR + 1;
    private static final int MSG_QUERY_CONPOU_ERROR = MSG_QUERY_ANNOUNCE_SUCCESS + 1;
    private static final int MSG_QUERY_CONPOU_SUCCESS = MSG_QUERY_CONPOU_ERROR + 1;
    private static final long DEFAULT_USER_ID = -1;
    /**
     * Works out to 1059 - 4 = 1055, which sits below the announce codes and does not collide with
     * the logout codes.
     */
    private static final int MSG_USER_CARID_VERIFY_OK = MSG_QUERY_ANNOUNCE_ERROR - 4;
    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    static final int OP_ERROR_NO_CONNECTION = 12;
    static final int OP_ERROR_SESSION_EXPIRE = 105;
    static final int OP_ERROR_SSL = 21;
    static final int OP_ERROR_UNKNOWN = 18;
    /**
     * Created by the first init call and kept for the life of the process.
     */
    private static SpipeData mInstance;
    /**
     * The application context, so the singleton never holds on to an Activity.
     */
    private final Context mContext;
    /**
     * Reports the logout and announcement errors seen in handleMsg, and only when the error
     * carries a log id.
     */
    private EventLogger stater = new EventLogger("SDK_GAME");
    // 保存用户信息
    private boolean mIsLogin = false;
    private String mUserName = "";
    private String mMobile = "";
    private String mScreenName = "";
    private String mUserDescription = "";
    private int mUserScore = 0;
    /**
     * Starts at 1, but loadData falls back to 2 when no pay type is stored. getUserPayWay reads
     * the disk value, falling back to 1.
     */
    private int mPayWay = 1;
    /**
     * Both flags are volatile. loadData and onUserInfoRefreshed set them; saveUserVerifyCardID and
     * saveUserNeedVerifyCardID change only the stored copies.
     */
    private volatile boolean mNeedVerify;
    private volatile boolean mUserVerified;
    /**
     * -1 until a user is loaded or refreshed, and again after the logout branch of
     * onUserInfoRefreshed.
     */
    private long mUserId = DEFAULT_USER_ID;
    private String mAccessToken = "";//登录票据
    private int mUidType = -1;//登录类型
    private long mExpiredIn = 0L;//过期时间
    private String mAvatarUrl = "";
    private String login_id = "";//登录Id
    private int mGender;
    /**
     * -1 means no value in memory, and getLoginType then reads the stored value instead.
     */
    private int login_type = -1;//认证等级
    private String mGameId = "";//游戏Id
    private String mOpenId = "";//OPENid
    private String mPlayerID = "";//玩家Id
    /**
     * Add and remove are synchronized on this object. The notify methods skip null entries while
     * walking these containers.
     */
    private WeakContainer<onAnnouncementUpdateListener> mAnnounceListener = new WeakContainer<>();
    private WeakContainer<onVouchersResultListener> mVouchersListener = new WeakContainer<>();
    /**
     * Holds only one pending logout. A second loginOut before the reply replaces it, and handleMsg
     * clears it after it fires once.
     */
    private LogoutCallback logoutCallback;

    /**
     * Bound to the main looper, so HTTP callbacks on any thread reach handleMsg on the UI thread.
     */
    protected final WeakHandler mHandler = new WeakHandler(Looper.getMainLooper(), this);

    private SpipeData(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Keeps an announcement when AppLogStats has no show time for it (zero or less). Otherwise it
     * applies the rate. Rate 1 shows it once per calendar day, rate 2 never shows it again, and
     * rate 0 or any other value needs more than 7,200,000 ms (two hours) since the last show. For
     * example, shown at 10:00, it is dropped at 11:59 and kept at 12:01.
     */
    private ArrayList<AnnounceInfo> filterAnnouncesWithRate(ArrayList<AnnounceInfo> info) {
        if (!info.isEmpty()) {
            ArrayList<AnnounceInfo> result = new ArrayList<>();
            for (AnnounceInfo infoItem : info) {
                long showTime = AppLogStats.getInstance(mContext).getLastShowTime(infoItem.noticeId);
                if (showTime <= 0) {
                    result.add(infoItem);
                    continue;
                }
                long curTime = System.currentTimeMillis();
                switch (infoItem.rate) {
                    case 0:
                        if (curTime - showTime > 60 * 60 * 2 * 1000) {
                            result.add(infoItem);
                        }
                        break;
                    case 1:
                        if (!DateUtils.isToday(showTime)) {
                            result.add(infoItem);
                        }
                        break;
                    case 2:
                        break;

                    default:
                        if (curTime - showTime > 60 * 60 * 2 * 1000) {
                            result.add(infoItem);
                        }
                        break;
                }
            }
            return result;
        }
        // An empty input is handed back as the same list instance, not a new one.
        return info;
    }

    /**
     * Acts only when "message" is "success". It posts the content of the first data entry whose
     * type is 1 as MSG_QUERY_CONPOU_SUCCESS and stops. If no entry matches, nothing is posted and
     * listeners hear nothing. A data element that is not an object throws JSONException to the
     * caller.
     */
    private void handleResponse(String response) throws JSONException {
        JSONObject resultJ = new JSONObject(response);
        if ("success".equals(resultJ.optString("message"))) {
            JSONArray dataJs = resultJ.optJSONArray("data");
            if (dataJs != null) {
                for (int i = 0; i < dataJs.length(); i++) {
                    JSONObject data = dataJs.getJSONObject(i);
                    int type = data.optInt("type");
                    if (type == 1) {
                        String content = data.optString("content");
                        Message msg = Message.obtain();
                        msg.what = MSG_QUERY_CONPOU_SUCCESS;
                        msg.obj = content;
                        mHandler.sendMessage(msg);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only the first call creates the instance. Later calls keep the first context and just log
     * the process id when debug logging is on.
     */
    public static void init(Context paramContext) {
        if (mInstance == null) {
            mInstance = new SpipeData(paramContext);
        }

        if (Logger.debug()) {
            Logger.d("Process",
                    " SpipeData = " + mInstance + " pid = " + String.valueOf(android.os.Process.myPid()));
        }
    }

    /**
     * Throws IllegalStateException if init has not run yet.
     */
    public static SpipeData instance() {
        if (mInstance == null) {
            throw new IllegalStateException("SpipeData not inited");
        }

        return mInstance;
    }

    private void notifyAnnounceListeners(ArrayList<AnnounceInfo> result) {
        for (onAnnouncementUpdateListener listener : mAnnounceListener) {
            if (listener != null) {
                listener.updateAnnounce(result);
            }
        }
    }

    private void notifyVouchersListeners(String result) {
        for (onVouchersResultListener listener : mVouchersListener) {
            if (listener != null) {
                listener.onVouchersShow(result);
            }
        }
    }

    /**
     * Writes every session field to the settings file of the current mOpenId and records that id
     * in the users file. With an empty mOpenId, this goes to the plain setting file. apply()
     * writes asynchronously.
     */
    private void saveData(Context context) {
        saveHasLoginUser(context, mOpenId);
        SharedPreferences.Editor editor = getSharedPreferences(context, mOpenId, SETTING_SP).edit();
        editor.putInt(KEY_LOGIN_TYPE, login_type);
        editor.putBoolean(KEY_IS_LOGIN, mIsLogin);
        editor.putLong(KEY_USER_ID, mUserId);
        editor.putString(KEY_ACCESS_TOKEN, mAccessToken);
        editor.putInt(KEY_UID_TYPE, mUidType);
        editor.putInt(KEY_USER_PAY_TYPE, mPayWay);
        editor.putLong(KEY_EXPIRED_IN, mExpiredIn);
        editor.putString(KEY_USER_NAME, mUserName);
        editor.putString(KEY_OPEN_ID, mOpenId);
        editor.putString(KEY_MOBILE, mMobile);
        editor.putInt(KEY_USER_GENDER, mGender);
        editor.putString(KEY_TOKEN_LOGIN_ID, login_id);
        editor.putString(KEY_SCREEN_NAME, mScreenName);
        editor.putBoolean(KEY_USER_VERIFIED, mUserVerified);
        editor.putBoolean(KEY_USER_NEED_VERIFY, mNeedVerify);
        editor.putString(KEY_AVATAR_URL, mAvatarUrl);
        editor.putString(KEY_USER_DESCRIPTION, mUserDescription);
        editor.putInt(KEY_USER_SCORE, mUserScore);
        editor.putString(KEY_GAME_ID, mGameId);
        editor.putString(KEY_PLAYER_ID, mPlayerID);

        editor.apply();
    }

    /**
     * Routes the failure to handleMsg so the logout callback runs on the main thread.
     */
    private void sendLogoutErrorMsg(HttpException httpException) {
        Message msg = Message.obtain();
        msg.obj = httpException;
        msg.what = MSG_LOGOUT_ERROR;
        mHandler.sendMessage(msg);
    }

    public synchronized void addAnnouncementListener(onAnnouncementUpdateListener listener) {
        mAnnounceListener.add(listener);
    }

    public synchronized void addConpouListener(onVouchersResultListener listener) {
        mVouchersListener.add(listener);
    }

    /**
     * Never returns null; null becomes an empty string.
     */
    public String getAccessToken() {
        if (mAccessToken == null) {
            return "";
        }
        return mAccessToken;
    }

    public Context getContext() {
        return mContext;
    }

    public String getGameId() {
        return mGameId;
    }

    /**
     * Falls back to the disk value for the current open id without caching it, so the result stays
     * -1 when nothing is stored.
     */
    public int getLoginType() {
        if (login_type == -1) {
            SharedPreferences preferences = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            return preferences.getInt(KEY_LOGIN_TYPE, -1);
        }
        return login_type;
    }

    public String getLogin_id() {
        return login_id;
    }

    /**
     * With no open id in memory, returns the last open id saved in the users file, or an empty
     * string if there is none.
     */
    public String getMOpenID() {
        if (TextUtils.isEmpty(mOpenId)) {
            return mContext.getSharedPreferences(USERS_SP, Context.MODE_PRIVATE).getString(KEY_LAST_LOGIN_UID, "");
        } else {
            return mOpenId;
        }
    }

    public String getMobile() {
        return mMobile;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getScreenName() {
        return mScreenName;
    }

    /**
     * An empty namespace selects the main file itself. Otherwise the file is namespace + "_" +
     * main, so open id "abc" gives "abc_com.ss.spipe_setting".
     */
    public SharedPreferences getSharedPreferences(Context paramContext, String namespace, String main) {
        if (TextUtils.isEmpty(namespace)) {
            return paramContext.getSharedPreferences(main, Context.MODE_PRIVATE);
        } else {
            return paramContext.getSharedPreferences(namespace + "_" + main, Context.MODE_PRIVATE);
        }
    }

    public int getUidType() {
        return mUidType;
    }

    /**
     * Returns the stored set of open ids. By the SharedPreferences contract, callers must not
     * modify the returned set.
     */
    public Set<String> getUserIDs() {
        if (mContext == null) {
            return Collections.emptySet();
        }else {
            SharedPreferences preferences = getSharedPreferences(mContext,"",USERS_SP);
            return preferences.getStringSet(KEY_LOGIN_UID_SET, new HashSet<String>());
        }
    }

    public long getUserId() {
        return mUserId;
    }

    /**
     * Reads the stored value for the current open id, not mPayWay, and falls back to 1.
     */
    public int getUserPayWay() {
        if (mContext != null) {
            SharedPreferences preferences = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            return preferences.getInt(KEY_USER_PAY_TYPE, 1);
        }
        return 1;
    }

    public String getmAvatarUrl() {
        return mAvatarUrl;
    }

    /**
     * Reads the stored player id for the current open id, not mPlayerID. Any exception gives null,
     * not an empty string.
     */
    public String getmPlayerID() {
        try{
            SharedPreferences preferences = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            return preferences.getString(KEY_PLAYER_ID, "");
        }catch (Exception e ){
            return null;
        }
    }

    /**
     * Runs on the main looper. Codes without a case, such as MSG_USER_INFO_OK and the voucher
     * error, are ignored.
     */
    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_LOGOUT_OK:
                // Clears the session before detaching the floating view and telling the caller.
                // The callback is nulled, so a repeated message cannot fire it twice.
                invalidateSession();
                FloatManager.getInstance().detach();
                if (logoutCallback != null) {
                    logoutCallback.onSuccess();
                    logoutCallback = null;
                }
                break;
            // has_verified 0 is stored as verified true, matching onUserInfoRefreshed. A missing
            // need_verify counts as 1, which is stored as true. Only the stored flags change, not
            // the in-memory ones.
            case MSG_USER_CARID_VERIFY_OK: {
                JSONObject data = (JSONObject) msg.obj;
                int hasVerified = data.optInt("has_verified", 0);
                int needVerify = data.optInt("need_verify", 1);
                saveUserVerifyCardID(hasVerified == 0);
                saveUserNeedVerifyCardID(needVerify == 1);
            }
            break;
            // The event is reported only when a log id is present. Any exception in this block is
            // caught and dropped.
            case MSG_LOGOUT_ERROR:
                try {
                    HttpException excetion = (HttpException) msg.obj;
                    if (!TextUtils.isEmpty(excetion.getError_logID())) {
                        stater.reportEvent(mContext, "logout", "logout_error", 1, excetion.getError_code(), excetion.getError_logID());
                    }
                    if (logoutCallback != null) {
                        logoutCallback.onFailure(excetion);
                        logoutCallback = null;
                    }
                } catch (Exception e) {
                }
                break;
            // Listeners always get an empty list, even when msg.obj is the JSONException from
            // queryAnnounce. That case fails the HttpException cast inside the try, and the notify
            // call sits outside it.
            case MSG_QUERY_ANNOUNCE_ERROR:
                try {
                    HttpException err = (HttpException) msg.obj;
                    if (!TextUtils.isEmpty(err.getError_logID())) {
                        stater.reportEvent(mContext, "query_announce", "query_announce_logout_error", 1,
                                err.getError_code(), err.getError_logID());
                    }
                } catch (Exception e) {
                }
                notifyAnnounceListeners(new ArrayList<AnnounceInfo>());
                break;
            case MSG_QUERY_ANNOUNCE_SUCCESS:
                // queryAnnounce puts the rate-filtered ArrayList here, so the unchecked cast
                // matches what is sent.
                notifyAnnounceListeners((ArrayList<AnnounceInfo>) msg.obj);
                break;
            case MSG_QUERY_CONPOU_SUCCESS:
                notifyVouchersListeners((String) msg.obj);
                break;

        }
    }

    /**
     * Does nothing unless logged in. The four keys are written to the current user's file before
     * mOpenId is cleared, since clearing it first would send the writes to the plain setting file.
     * Other stored fields, including the token, stay in the file.
     */
    public void invalidateSession() {
        if (mIsLogin) {
            mIsLogin = false;
            login_type = -1;
            mAccessToken = "";
            mUidType = 0;
            SharedPreferences.Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putBoolean(KEY_IS_LOGIN, mIsLogin);
            editor.putString(KEY_TOKEN_LOGIN_ID, login_id);
            editor.putInt(KEY_LOGIN_TYPE, login_type);
            editor.putInt(KEY_UID_TYPE, mUidType);
            editor.apply();
            mOpenId = "";
            AppLog.setUserIdentity(mUidType, mOpenId);
        }

    }

    /**
     * Erases every key in that open id's settings file. The in-memory session is left as it is.
     */
    public void invalidateSession(String key) {
        getSharedPreferences(mContext, key, SETTING_SP).edit().clear().apply();
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    // uid type 14 is the visitor account
    public boolean isVisitorLogin() {
        return 14 == mUidType;
    }

    //加载用户信息
    public void loadData(Context context, String openId) {
        mOpenId = openId;
        if (!TextUtils.isEmpty(mOpenId)) {
            getSharedPreferences(context, "", USERS_SP).edit().putString(KEY_LAST_LOGIN_UID, mOpenId).apply();
            SharedPreferences preferences = getSharedPreferences(context, mOpenId, SETTING_SP);
            //是否登录
            mIsLogin = preferences.getBoolean(KEY_IS_LOGIN, false);
            mAccessToken = preferences.getString(KEY_ACCESS_TOKEN, "");
            mUidType = preferences.getInt(KEY_UID_TYPE, 0);
            mExpiredIn = preferences.getLong(KEY_EXPIRED_IN, 0L);
            mUserId = preferences.getLong(KEY_USER_ID, DEFAULT_USER_ID);
            mUserName = preferences.getString(KEY_USER_NAME, "");
            mMobile = preferences.getString(KEY_MOBILE, "");
            mGender = preferences.getInt(KEY_USER_GENDER, 0);
            mScreenName = preferences.getString(KEY_SCREEN_NAME, "");
            mUserVerified = preferences.getBoolean(KEY_USER_VERIFIED, false);
            mNeedVerify = preferences.getBoolean(KEY_USER_NEED_VERIFY, false);
            mAvatarUrl = preferences.getString(KEY_AVATAR_URL, "");
            mUserDescription = preferences.getString(KEY_USER_DESCRIPTION, "");
            mUserScore = preferences.getInt(KEY_USER_SCORE, 0);
            login_id = preferences.getString(KEY_TOKEN_LOGIN_ID, "");
            mPayWay = preferences.getInt(KEY_USER_PAY_TYPE, 2);
            login_type = preferences.getInt(KEY_LOGIN_TYPE, -1);
            mGameId = preferences.getString(KEY_GAME_ID, "");
            // The stored open id wins over the argument, which is used only when the key is
            // missing.
            mOpenId = preferences.getString(KEY_OPEN_ID, openId);
            mPlayerID = preferences.getString(KEY_PLAYER_ID, "");
            if (!TextUtils.isEmpty(mOpenId)) {
                AppLog.setUserIdentity(mUidType, mOpenId);
            }
        }
    }

    /**
     * Sends login_id only when it is non-empty. A reply or failure reaches handleMsg as
     * MSG_LOGOUT_OK or MSG_LOGOUT_ERROR. An exception while building the request becomes an
     * HttpException with its message.
     */
    public void loginOut(LogoutCallback callback) {
        logoutCallback = callback;
        try {
            UrlBuilder builder = new UrlBuilder(LoginConfig.GAME_LOGOUT);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            if (!TextUtils.isEmpty(login_id)) {
                pairs.add(new NameValuePair(KEY_TOKEN_LOGIN_ID, login_id));
            }
            String url = builder.toString();
            ApiClient.getInstance().postFormAsync(url, pairs, new ResponseCallback() {
                @Override
                public void onFailure(HttpException e) {
                    sendLogoutErrorMsg(e);
                }

                @Override
                public void onSuccess(String body) {
                    mHandler.sendEmptyMessage(MSG_LOGOUT_OK);
                }
            });
        } catch (Exception e) {
            sendLogoutErrorMsg(new HttpException(e.getMessage()));
        }
    }

    /**
     * Reads the stored need_verify flag for the current user, with false when absent.
     */
    public boolean needUserMustVerifyCardID() {
        if (mContext != null) {
            SharedPreferences preferences = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            return preferences.getBoolean(KEY_USER_NEED_VERIFY, false);
        }
        return false;
    }

    /**
     * Reads the stored user_verified flag, with true when absent. That flag is true when the
     * server's has_verified was 0.
     */
    public boolean needUserVerifyCardID() {
        if (mContext == null) {
            return false;
        }

        SharedPreferences preferences = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        return preferences.getBoolean(KEY_USER_VERIFIED, true);
    }

    /**
     * Does nothing for a null user. Type 12 with an empty token is the logout branch. Any other
     * input compares each field, marks changed on a difference, and then updates AppLog and saves
     * once. Becoming logged in also syncs cookies, and any failure there is ignored.
     */
    public void onUserInfoRefreshed(LoginInfo user) {
        boolean changed = false;
        if (user != null) {
            long userId = user.userId;
            String accessToken = user.accessToken;
            if (user.userType == 12 && TextUtils.isEmpty(accessToken)) {
                // invalidate
                if (mIsLogin) {
                    mIsLogin = false;
                    mUserId = -1L;
                    mAccessToken = "";
                    mUidType = 0;
                    mUserName = "";
                    mGender = 0;
                    mScreenName = "";
                    mAvatarUrl = "";
                    mUserDescription = "";
                    mUserScore = 0;
                    // Saved before the open id is cleared, so the logout lands in this user's file.
                    saveData(mContext);
                    mOpenId = "";
                    AppLog.setUserIdentity(mUidType, mOpenId);
                }
            } else {
                if (!mIsLogin) {
                    mIsLogin = true;
                    changed = true;
                    try {
                        CookieSyncManager.getInstance().sync();
                    } catch (Exception e) {
                    }
                }

                if (mUserId != userId) {
                    mUserId = userId;
                    changed = true;
                }
                if (!mAccessToken.equals(user.accessToken)) {
                    mAccessToken = user.accessToken;
                    // The pay manager gets each new token so payment requests use the current
                    // session.
                    SSPayManager.getInstance().setAccessToken(mAccessToken);
                    changed = true;
                }
                if (mUidType != user.userType) {
                    mUidType = user.userType;
                    // Type 14 sets the fixed visitor label. The mobile check further down replaces
                    // it when the server sends a non-empty mobile.
                    if (mUidType == 14) {
                        mMobile = "游客账号";
                    }
                    changed = true;
                }

                if (!login_id.equals(user.loginId)) {
                    login_id = user.loginId;
                    changed = true;
                }

                // has_verified 0 maps to mUserVerified true, and need_verify 1 maps to mNeedVerify
                // true.
                if (mUserVerified != (user.hasVerified == 0)) {
                    mUserVerified = user.hasVerified == 0;
                    changed = true;
                }
                if (mNeedVerify != (user.needVerify == 1)) {
                    mNeedVerify = user.needVerify == 1;
                    changed = true;
                }

                if (login_type != user.authLevel) {
                    login_type = user.authLevel;
                    changed = true;
                }
                // A new open id makes the later saveData write into that user's file and add the
                // id to the users set.
                if (!mOpenId.equals(user.openId)) {
                    mOpenId = user.openId;
                    changed = true;
                }

                if (!mGameId.equals(user.gameId)) {
                    mGameId = user.gameId;
                    changed = true;
                }
                if (!mPlayerID.equals(user.playerId)) {
                    mPlayerID = user.playerId;
                    changed = true;
                }
                if (!mScreenName.equals(user.nickname)) {
                    mScreenName = user.nickname;
                    changed = true;
                }
                if (user.expireTime != mExpiredIn) {
                    mExpiredIn = user.expireTime;
                    changed = true;
                }

                if (!StringUtils.equal(mAvatarUrl, user.avatar)) {
                    mAvatarUrl = user.avatar;
                    changed = true;
                }
                // An empty server mobile never clears the one already held.
                if (!TextUtils.isEmpty(user.mobile) && !mMobile.equals(user.mobile)) {
                    mMobile = user.mobile;
                    changed = true;
                }
                // Set again here so the branch always ends logged in, whatever the flags above
                // did.
                mIsLogin = true;
            }

            // AppLog and the disk are touched only when at least one field differed.
            if (changed) {
                Log.e(TAG, "onUserInfoRefreshed: setUTAndOpenID");
                AppLog.setUserIdentity(mUidType, mOpenId);
                saveData(mContext);
            }
        }
    }

    /**
     * One Message is taken up front and filled by whichever callback runs. Parsed announcements
     * are filtered by rate off the main thread, then posted to it. A JSON error is posted as the
     * announce error, so listeners get an empty list.
     */
    public void queryAnnounce() {
        final Message message = Message.obtain();
        UrlBuilder builder = new UrlBuilder(LoginConfig.NOTICE_INFO);
        builder.addParam("client_key", GameSdkManager.getInstance().getClientKey());
        builder.addParam("version_name", "1.0");
        ApiClient.getInstance().getAsync(builder.toString(), new ResponseCallback() {
            @Override
            public void onFailure(HttpException error) {
                message.what = MSG_QUERY_ANNOUNCE_ERROR;
                message.obj = error;
                mHandler.sendMessage(message);
            }

            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject resultJ = new JSONObject(body);
                    JSONObject dataJ = resultJ.getJSONObject("data");
                    ArrayList<AnnounceInfo> result = AnnounceInfo.parseAnnounceInfo(dataJ);
                    ArrayList<AnnounceInfo> rateFiltered = filterAnnouncesWithRate(result);
                    message.what = MSG_QUERY_ANNOUNCE_SUCCESS;
                    message.obj = rateFiltered;
                    mHandler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = MSG_QUERY_ANNOUNCE_ERROR;
                    message.obj = e;
                    mHandler.sendMessage(message);
                }
            }
        });

    }

    /**
     * Sends the open id through getMOpenID, so a stored last id is used when none is in memory.
     * Failures are ignored. A success reaches listeners only through handleResponse, and only when
     * a type 1 entry exists.
     */
    public void queryVouchers() {
        List<NameValuePair> postValue = new ArrayList<>();
        postValue.add(new NameValuePair("user_type", instance().getUidType() + ""));
        postValue.add(new NameValuePair("login_type", instance().getLoginType() + ""));
        postValue.add(new NameValuePair("open_id", instance().getMOpenID()));
        postValue.add(new NameValuePair("access_token",
                TextUtils.isEmpty(instance().getAccessToken()) ? "" : instance().getAccessToken()));
        try {
            ApiClient.getInstance().postFormAsync(LoginConfig.MESSAGES, postValue, new ResponseCallback() {
                @Override
                public void onFailure(HttpException error) {
                }

                @Override
                public void onSuccess(String body) {
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            handleResponse(body);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void removeAnnouncementListener(onAnnouncementUpdateListener listener) {
        mAnnounceListener.remove(listener);
    }

    public synchronized void removeConpouListener(onVouchersResultListener listener) {
        mVouchersListener.remove(listener);
    }

    /**
     * The users set gets mOpenId, while the last-uid key gets the openID argument. saveData passes
     * mOpenId, so both match there.
     */
    public void saveHasLoginUser(Context context, String openID) {

        SharedPreferences preferences = getSharedPreferences(context, "", USERS_SP);
        Set<String> user_set = preferences.getStringSet(KEY_LOGIN_UID_SET, new HashSet<String>());
        SharedPreferences.Editor editor = preferences.edit();
        // Copies the stored set before adding, because a set returned by SharedPreferences must
        // not be modified in place.
        Set<String> login_users = new HashSet<>(user_set);
        login_users.add(mOpenId);
        editor.putStringSet(KEY_LOGIN_UID_SET, login_users);
        editor.putString(KEY_LAST_LOGIN_UID, openID);
        editor.apply();
    }

    /**
     * Always sets the in-memory flag. The disk write happens only for a non-empty openID, and goes
     * to the file of the current mOpenId, not of openID.
     */
    public void saveLoginStatus(Context context, String openID, boolean isLogin) {
        mIsLogin = isLogin;
        if (!TextUtils.isEmpty(openID)) {
            SharedPreferences.Editor editor = getSharedPreferences(context, mOpenId, SETTING_SP).edit();
            editor.putBoolean(KEY_IS_LOGIN, isLogin);
            editor.apply();
        }
    }

    /**
     * Changes only the stored flag for the current open id, and writes through
     * SharedPrefsEditorCompat.
     */
    public void saveUserNeedVerifyCardID(boolean needVerifyCardID) {
        if (mContext != null) {
            SharedPreferences.Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putBoolean(KEY_USER_NEED_VERIFY, needVerifyCardID);
            SharedPrefsEditorCompat.apply(editor);
        }
    }

    /**
     * Updates memory and disk together, so getUserPayWay sees the new value.
     */
    public void saveUserPayWay(int payWay) {
        if (mContext != null) {
            mPayWay = payWay;
            SharedPreferences.Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putInt(KEY_USER_PAY_TYPE, payWay);
            editor.apply();
        }
    }

    /**
     * Changes only the stored user_verified flag that needUserVerifyCardID reads.
     */
    public void saveUserVerifyCardID(boolean verifyCardID) {
        if (mContext != null) {
            SharedPreferences.Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putBoolean(KEY_USER_VERIFIED, verifyCardID);
            SharedPrefsEditorCompat.apply(editor);
        }
    }

    /**
     * Changes memory only. The value is saved by the next saveData call.
     */
    public void setMobile(String mMobile) {
        this.mMobile = mMobile;
    }
}
