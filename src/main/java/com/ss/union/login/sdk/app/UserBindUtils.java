/*
 * Binds a phone number to the account by chaining four server calls through a main-looper handler:
 * mobile-code login, auth-code request, token exchange, then game login. Each success (message 10)
 * carries a result whose type picks the next call. The final GameLoginMessage fills the LoginInfo
 * kept from the token step, refreshes SpipeData and hands the info to the callback. A failure
 * (message 11) reports its code, step number, text and log id once. The instance is created
 * lazily, once per process, from the application context.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.model.LoginInfo;
import com.ss.union.sdk.article.base.util.AppUtil;

public class UserBindUtils implements WeakHandler.IHandler {

/**
 * Always the application context taken in create, never the caller's own context.
 */
private final Context context;
    private final AccountApi api;
    /**
     * Built on the main looper, so handleMsg and both callback methods run on the main thread.
     */
    private final WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
    /**
     * Set by the AuthResult step; the game-login step writes into this same object, so that step
     * relies on this one having run first.
     */
    private LoginInfo userInfo = null;
    private String phone;
    /**
     * Nulled after the first result or user info is delivered, so each bind reports at most once.
     */
    BindCallback callback;

    /**
     * True only while create runs, so a getInstance call made during construction throws instead
     * of building a second instance.
     */
    private static volatile boolean initializing;
    private static volatile UserBindUtils instance;

    private UserBindUtils(Context context) {
        this.context = context;
        api = new AccountApi(this.context);
    }

    /**
     * Double-checked locking on the volatile field; the context matters only on the first call,
     * and later contexts are ignored.
     */
    public static UserBindUtils getInstance(Context context) {
        if (null == instance) {
            synchronized (UserBindUtils.class) {
                if (null == instance) {
                    init(context);
                }
            }
        }
        return instance;
    }

    /**
     * Drops the report when no callback is set, and clears it after use so later failures of the
     * same bind are not reported.
     */
    private void notifyCallback(int errorCode, long step, String errorMsg, String logId){
        if (callback != null){
            callback.onResult(errorCode, step, errorMsg, logId);
            callback = null;
        }
    }

    private static void init(Context context) {
        if (initializing) {
            throw new IllegalStateException("You cannot call UserBindUtils.get() "
                    + "in registerComponents(), use the provided UserBindUtils instance instead");
        }
        initializing = true;
        create(context);
        initializing = false;
    }

    private static void create(Context context) {
        Context applicationContext = context.getApplicationContext();

        instance = new UserBindUtils(applicationContext);
    }

    /**
     * The phone is kept because the final step stores it as the user's mobile; code is sent only
     * in the first request.
     */
    public void bind(String phone, String code, BindCallback callback){
        this.phone = phone;
        api.loginByMobileCode(handler, phone, code);
        this.callback = callback;
    }


    @Override
    public void handleMsg(Message msg) {
        switch (msg.what){
            case 10: {
                if (msg.obj instanceof AccountApi.MobileCodeResult){
                    AccountApi.MobileCodeResult result = (AccountApi.MobileCodeResult) msg.obj;
                    // Mobile-code login succeeded; request an auth code for the mobile the server
                    // returned.
                    api.getAuthCode(handler, result.mobile, 4);

                } else if (msg.obj instanceof AccountApi.AuthCodeResult){
                    AccountApi.AuthCodeResult result = (AccountApi.AuthCodeResult)msg.obj;

                    api.exchangeToken(handler, result.authType, result.authCode, 0);
                } else if (msg.obj instanceof AccountApi.AuthResult){
                    AccountApi.AuthResult result = (AccountApi.AuthResult)msg.obj;
                    // Keeps the token info; the game-login result later overwrites its identity
                    // fields.
                    userInfo = result.tokenInfo;
                    api.gameLogin(handler, userInfo.userId,
                            12, userInfo.accessToken,
                            userInfo.openId,
                            result.sourceType, result.loginType);

                } else if (msg.obj instanceof AccountApi.GameLoginMessage){
                    AccountApi.GameLoginMessage result = (AccountApi.GameLoginMessage)msg.obj;
                    assert null != userInfo;
                    userInfo.gameId = result.gameId;
                    userInfo.playerId = result.playerId;
                    userInfo.openId = result.openId;
                    userInfo.userId = result.userId;
                    userInfo.loginId = result.loginId;
                    userInfo.mobile = phone;
                    userInfo.avatar = result.avatar;
                    userInfo.nickname = result.nickname;
                    userInfo.authLevel = result.loginType;
                    userInfo.hasVerified = result.hasVerified;
                    userInfo.needVerify = result.needVerify;

                    // SpipeData is updated before the caller receives the info, so the caller
                    // already sees the refreshed account.
                    SpipeData.instance().onUserInfoRefreshed(userInfo);

                    if (callback != null){
                        callback.onUserInfo(userInfo);
                        callback = null;
                    }

                }
            } break;
            case 11: {
                // the second argument tells which step of the bind flow failed (1 to 4)
                if (msg.obj instanceof AccountApi.MobileCodeResult){
                    notifyCallback(((AccountApi.MobileCodeResult) msg.obj).errorCode,
                            1L, ((AccountApi.MobileCodeResult) msg.obj).description,
                            ((AccountApi.MobileCodeResult) msg.obj).logId);

                } else if (msg.obj instanceof AccountApi.AuthCodeResult){
                    notifyCallback(((AccountApi.AuthCodeResult) msg.obj).errorCode,
                            2L, ((AccountApi.AuthCodeResult) msg.obj).description,
                            ((AccountApi.AuthCodeResult) msg.obj).logId);
                } else if (msg.obj instanceof AccountApi.AuthResult){
                    notifyCallback(((AccountApi.AuthResult) msg.obj).errorCode,
                            3L, ((AccountApi.AuthResult) msg.obj).description,
                            ((AccountApi.AuthResult) msg.obj).logId);
                } else if (msg.obj instanceof AccountApi.GameLoginMessage){
                    // Error code 7 gets a fixed message saying the phone number is already
                    // registered and asking for another number or a direct login. An empty server
                    // description falls back to the localized string for the code.
                    int errCode = ((AccountApi.GameLoginMessage) msg.obj).errorCode;
                    String errMsg = ((AccountApi.GameLoginMessage) msg.obj).description;
                    if (errCode == 7) {
                        errMsg = "您所绑定的手机号已注册，请绑定其他手机号或直接登录";
                    } else if (TextUtils.isEmpty(errMsg)){
                        errMsg = context.getString(AppUtil.getErrorStringId(errCode));
                    }

                    notifyCallback(errCode,
                            4L, errMsg,
                            ((AccountApi.GameLoginMessage) msg.obj).logId);
                }

            } break;
            default:
                break;
        }
    }

    public interface BindCallback {
        void onResult(int errorCode, long step, String errorMsg, String logId);
        void onUserInfo(LoginInfo info);
    }
}
