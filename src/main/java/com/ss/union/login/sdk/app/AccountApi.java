/*
 * Runs the SDK's account requests, one fresh task per call, and hands each filled-in result back
 * through a WeakHandler. Every public method builds a message object that holds both the request
 * inputs and, later, the reply fields, and wraps it in a task before calling submit().
 * BaseApiTask.run and execute do the shared work for every task: they check the context and the
 * network, let the GET or POST subclass send the parameters, and check the common JSON envelope.
 * They then post the message with what 10 on success or 11 otherwise, with obj set to the same
 * message object. Callers read errorCode, description, captcha and the fields for that task from
 * the object, and can pass it to showError to display a toast.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.gamecommon.PriorityTask;
import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.LoginConfig;
import com.ss.union.login.sdk.model.LoginInfo;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.applog.AppLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only a weak reference to the application context, so an Activity passed in is not the
 * object referenced. Once that context has been collected, each task gets a null context, and
 * execute reports errorCode 18 without sending anything.
 */
public final class AccountApi {
  private WeakReference<Context> contextRef;

  public AccountApi(Context context) {
    contextRef = new WeakReference<>(context.getApplicationContext());
  }

  public void getBindStatus(WeakHandler handler) {
    new BindStatusTask(contextRef.get(), handler).submit();
  }

  public void getCaptcha(WeakHandler handler, int apiCode) {
    new CaptchaTask(contextRef.get(), handler, apiCode).submit();
  }

  public void autoLogin(WeakHandler handler, int type, String loginId) {
    new AutoLoginTask(contextRef.get(), handler, type, loginId).submit();
  }

  /**
   * code is the authorization code to exchange. sourceType and loginType travel in the AuthResult
   * so the handler receives them back, and loginType is also sent as login_type.
   */
  public void exchangeToken(WeakHandler handler, int sourceType, String code, int loginType) {
    new AccessTokenTask(
        contextRef.get(), handler, LoginConfig.ACCESS_TOKEN, code, new AuthResult(sourceType, loginType))
        .submit();
  }

  public void gameLogin(
      WeakHandler handler,
      long userId,
      int userType,
      String accessToken,
      String openId,
      int sourceType, int loginType) {
    new GameLoginTask(
        contextRef.get(), handler, userId, userType, accessToken, openId, sourceType, loginType)
        .submit();
  }

  /**
   * ticket and sourceType are only stored on the AuthCodeResult for the caller to read back. The
   * request itself sends the client key and fixed values.
   */
  public void getAuthCode(WeakHandler handler, String ticket, int sourceType) {
    new AuthCodeTask(
        contextRef.get(), handler, LoginConfig.AUTHORIZE, new AuthCodeResult(ticket, sourceType))
        .submit();
  }

  public void loginByMobileCode(WeakHandler handler, String mobile, String code) {
    new MobileCodeLoginTask(contextRef.get(), handler, mobile, code).submit();
  }

  public void sendSmsCode(WeakHandler handler, String mobile, String captcha, int smsType) {
    new SendSmsTask(contextRef.get(), handler, mobile, captcha, smsType).submit();
  }

  public void loginByMobilePassword(
      WeakHandler handler, String mobile, String password, String captcha) {
    new MobilePasswordLoginTask(contextRef.get(), handler, mobile, password, captcha).submit();
  }

  /**
   * Picks one toast in priority order. A non-empty server description wins. Otherwise errorCode
   * 12, which execute sets when there is no network, shows error_no_network, 21 shows error_ssl,
   * and any other code, including 0, shows error_unknown. Nothing is shown once the context is
   * gone.
   */
  public void showError(CaptchaRequiredMessage apiResult) {
    if (contextRef.get() != null) {
      if (!TextUtils.isEmpty(apiResult.description)) {
        UIUtils.displayToast(contextRef.get(), apiResult.description);
      } else if (apiResult.errorCode == 12) {
        UIUtils.displayToast(
            contextRef.get(), ResourcesId.inst().getId("string", "error_no_network"));
      } else if (apiResult.errorCode == 21) {
        UIUtils.displayToast(contextRef.get(), ResourcesId.inst().getId("string", "error_ssl"));
      } else {
        UIUtils.displayToast(contextRef.get(), ResourcesId.inst().getId("string", "error_unknown"));
      }
    }
  }

  public void visitorLogin(WeakHandler handler) {
    new VisitorLoginTask(contextRef.get(), handler).submit();
  }

  /**
   * Sends the identity from an earlier login step to the game login endpoint, and copies the
   * player fields from the reply onto the same message object.
   */
  private static class GameLoginTask extends PostRequestTask<GameLoginMessage> {

    GameLoginTask(
        Context context,
        WeakHandler handler,
        long userId,
        int userType,
        String accessToken,
        String openId,
        int sourceType, int loginType) {
      super(context, handler, LoginConfig.GAME_LOGIN,
          new GameLoginMessage(userId, userType, accessToken, openId, sourceType, loginType));
    }

    @Override
    protected Map<String, String> buildParams(GameLoginMessage message) {
      Map<String, String> params = new HashMap<>();
      params.put("user_id", String.valueOf(message.userId));
      // String.valueOf turns a null openId or accessToken into the text "null", which is non-empty
      // and so is still sent. A null or empty device_id or phone is dropped by sendRequest
      // instead.
      params.put("open_id", String.valueOf(message.openId));
      params.put("access_token", String.valueOf(message.accessToken));
      params.put("user_type", String.valueOf(message.userType));
      // is_bound is "1" only for sourceType 4. For example, sourceType 3 sends "0".
      params.put("is_bound", message.sourceType == 4 ? "1" : "0");
      params.put("device_id", AppLog.getDeviceId());
      params.put("login_type", String.valueOf(message.loginType));
      params.put("phone", SpipeData.instance().getMobile());
      return params;
    }

    @Override
    protected void parseResult(JSONObject dataJson, GameLoginMessage result) {
      try {
        // Missing fields fall back to 0 or "", so userId and openId from the request are
        // overwritten by the server's values, or by 0 and "" when the reply lacks them.
        result.hasPlayed = dataJson.optInt("has_played", 0);
        result.hasVerified = dataJson.optInt("has_verified", 0);
        result.needVerify = dataJson.optInt("need_verify", 0);
        result.userId = dataJson.optLong("user_id", 0);
        result.openId = dataJson.optString("open_id", "");
        result.loginId = dataJson.optString("login_id", "");
        result.gameId = dataJson.optString("game_id", "");
        result.playerId = dataJson.optString("player_id", "");
        result.avatar = dataJson.optString("avatar", "");
        result.nickname = dataJson.optString("nickname", "");
      } catch (Exception e) {
        result.errorCode = AppUtil.getErrorCode(contextRef.get(), e);
      }
    }
  }

  private static class AutoLoginTask extends PostRequestTask<AutoLoginMessage> {

    AutoLoginTask(Context context, WeakHandler handler, int type, String loginId) {
      super(context, handler, LoginConfig.AUTO_LOGIN, new AutoLoginMessage(type, loginId));
    }

    @Override
    protected Map<String, String> buildParams(AutoLoginMessage message) {
      HashMap<String, String> params = new HashMap<>();
      params.put("login_id", message.loginId);
      return params;
    }

    @Override
    protected void parseResult(JSONObject dataJson, AutoLoginMessage result) {
      try {
        result.loginInfo = LoginInfo.parseLoginInfo(dataJson);
        // userType is not read from the reply. It is copied from the type the caller passed to
        // autoLogin.
        result.loginInfo.userType = result.loginType;
      } catch (Exception e) {
        result.errorCode = AppUtil.getErrorCode(contextRef.get(), e);
      }
    }
  }

  private static class VisitorLoginTask extends PostRequestTask<VisitorLoginMessage> {

    VisitorLoginTask(Context context, WeakHandler handler) {
      super(context, handler, LoginConfig.VISITOR_LOGIN, new VisitorLoginMessage());
    }

    @Override
    protected Map<String, String> buildParams(VisitorLoginMessage message) {
      return new HashMap<>();
    }

    @Override
    protected void parseResult(JSONObject dataJson, VisitorLoginMessage result) {
      try {
        result.userInfo = LoginInfo.parseLoginInfo(dataJson);
        // Visitor logins are always tagged with userType 14, whatever the reply holds.
        result.userInfo.userType = 14;
      } catch (Exception e) {
        result.errorCode = AppUtil.getErrorCode(contextRef.get(), e);
      }
    }
  }

  /**
   * The only task sent with GET, and it sends no parameters.
   */
  private static class BindStatusTask extends GetRequestTask<BindStatusMessage> {
    BindStatusTask(Context context, WeakHandler handler) {
      super(context, handler, LoginConfig.HAS_BOUND, new BindStatusMessage());
    }

    @Override
    protected Map<String, String> buildParams(BindStatusMessage message) {
      return new HashMap<>();
    }

    @Override
    protected void parseResult(JSONObject dataJson, BindStatusMessage result) {
      try {
        // Only the value 1 counts as bound. A missing field gives 0 and so false, and a value of 2
        // also gives false.
        result.bound = dataJson.optInt("has_bound", 0) == 1;
      } catch (Exception e) {
        result.errorCode = AppUtil.getErrorCode(contextRef.get(), e);
      }
    }
  }

  private static class MobilePasswordLoginTask extends PostRequestTask<MobilePasswordResult> {
    MobilePasswordLoginTask(
        Context context, WeakHandler handler, String mobile, String password, String captcha) {
      super(
          context,
          handler,
          LoginConfig.MOBILE_AUTHORIZE,
          new MobilePasswordResult(mobile, password, captcha));
    }

    @Override
    protected Map<String, String> buildParams(MobilePasswordResult message) {
      Map<String, String> params = new HashMap<>();
      // The phone number and password go through StringUtils.encryptWithXor, with mix_mode "1"
      // sent alongside. The captcha is added only when the user typed one, and is sent as typed.
      params.put("mobile", StringUtils.encryptWithXor(message.mobile));
      if (!TextUtils.isEmpty(message.inputCaptcha)) {
        params.put("captcha", message.inputCaptcha);
      }
      params.put("scope", "user_info");
      params.put("from", "app");
      params.put("mix_mode", "1");
      params.put("password", StringUtils.encryptWithXor(message.password));
      return params;
    }

    @Override
    protected void parseResult(JSONObject data, MobilePasswordResult result) {
      try {
        // optString without a default yields "" when ticket is absent, so a successful reply never
        // leaves ticket null.
        result.ticket = data.optString("ticket");
      } catch (Exception e) {
        result.errorCode = AppUtil.getErrorCode(contextRef.get(), e);
      }
    }
  }

  private static class MobileCodeLoginTask extends PostRequestTask<MobileCodeResult> {

    MobileCodeLoginTask(Context context, WeakHandler handler, String mobile, String code) {
      super(context, handler, LoginConfig.SMS_AUTHORIZE, new MobileCodeResult(mobile, code));
    }

    @Override
    protected Map<String, String> buildParams(MobileCodeResult message) {
      Map<String, String> params = new HashMap<>();
      // Both the phone number and the SMS code pass through encryptWithXor before sending.
      params.put("mobile", StringUtils.encryptWithXor(message.mobile));
      params.put("code", StringUtils.encryptWithXor(message.code));
      params.put("scope", "user_info");
      params.put("from", "app");
      params.put("mix_mode", "1");
      params.put("type", StringUtils.encryptWithXor(""));
      return params;
    }

    @Override
    protected void parseResult(JSONObject data, MobileCodeResult result) {
      try {
        result.ticket = data.optString("ticket", "");
      } catch (Exception e) {
        result.errorCode = AppUtil.getErrorCode(contextRef.get(), e);
      }
    }
  }

  /**
   * Requests an authorization code for this app's client key. The code from the reply lands in
   * authCode, or "" when the reply lacks it.
   */
  private static class AuthCodeTask extends PostRequestTask<AuthCodeResult> {

    AuthCodeTask(Context context, WeakHandler handler, String url, AuthCodeResult message) {
      super(context, handler, url, message);
    }

    @Override
    protected Map<String, String> buildParams(AuthCodeResult ctx) {
      Map<String, String> params = new HashMap<>();
      params.put("client_key", GameSdkManager.getInstance().getClientKey());
      params.put("response_type", "code");
      params.put("scope", "user_info");
      params.put("from", "opensdk");
      return params;
    }

    @Override
    protected void parseResult(JSONObject data, AuthCodeResult result) {
      try {
        result.authCode = data.optString("code", "");
      } catch (Exception e) {
        result.errorCode = AppUtil.getErrorCode(contextRef.get(), e);
      }
    }
  }

  /**
   * Exchanges the caller's code for login info. The code is kept in its own field because
   * AuthResult has no slot for it.
   */
  private static class AccessTokenTask extends PostRequestTask<AuthResult> {
    private String authCode;

    AccessTokenTask(
        Context context, WeakHandler handler, String url, String code, AuthResult message) {
      super(context, handler, url, message);
      this.authCode = code;
    }

    @Override
    protected Map<String, String> buildParams(AuthResult ctx) {
      Map<String, String> params = new HashMap<>();
      params.put("client_key", GameSdkManager.getInstance().getClientKey());
      // Both client keys are sent. If either is null or empty, sendRequest drops that pair.
      params.put("client_key_douyin", GameSdkManager.getInstance().getClientKeyDouYin());
      params.put("code", authCode);
      params.put("login_type", String.valueOf(ctx.loginType));
      params.put("grant_type", "authorization_code");
      return params;
    }

    @Override
    protected void parseResult(JSONObject data, AuthResult result) {
      try {
        result.tokenInfo = LoginInfo.parseLoginInfo(data);
        // Token logins are tagged with userType 12 regardless of the reply.
        result.tokenInfo.userType = 12;
      } catch (Exception e) {
        result.errorCode = AppUtil.getErrorCode(contextRef.get(), e);
      }
    }
  }

  private static class SendSmsTask extends PostRequestTask<ApiResponse> {
    SendSmsTask(Context context, WeakHandler handler, String mobile, String captcha, int smsType) {
      super(context, handler, LoginConfig.SEND_CODE, new ApiResponse(mobile, captcha, smsType));
    }

    @Override
    protected Map<String, String> buildParams(ApiResponse message) {
      Map<String, String> params = new HashMap<>();
      params.put("mobile", StringUtils.encryptWithXor(message.mobile));
      if (!TextUtils.isEmpty(message.inputCaptcha)) {
        params.put("captcha", message.inputCaptcha);
      }
      // The SMS type is sent as its decimal text before encoding. For example, smsType 2 becomes
      // "2" and then passes through encryptWithXor.
      params.put("type", StringUtils.encryptWithXor(String.valueOf(message.smsType)));
      params.put("mix_mode", "1");
      return params;
    }

    @Override
    protected void parseResult(JSONObject data, ApiResponse result) {
      // retry_time falls back to 30. ApiResponse also starts at 30, so a failed call still reads
      // 30.
      result.retryTime = data.optInt("retry_time", 30);
    }
  }

  private static class CaptchaTask extends PostRequestTask<CaptchaRefreshMessage> {

    CaptchaTask(Context context, WeakHandler handler, int apiCode) {
      super(context, handler, LoginConfig.REFRESH_CAPTCHA, new CaptchaRefreshMessage(apiCode));
    }

    @Override
    protected Map<String, String> buildParams(CaptchaRefreshMessage ctx) {
      return new HashMap<>();
    }

    @Override
    protected void parseResult(JSONObject data, CaptchaRefreshMessage result) {
      // The new captcha arrives as a string in newCaptcha, or "" when absent. The request itself
      // sends no parameters.
      result.newCaptcha = data.optString("captcha");
    }
  }

  /**
   * 使用GET请求的业务请求任务
   *
   * @param <T> 业务消息类型
   */
  private abstract static class GetRequestTask<T extends CaptchaRequiredMessage>
      extends BaseApiTask<T> {

    GetRequestTask(Context context, WeakHandler handler, String url, T message) {
      super(context, handler, url, message);
    }

    /**
     * Appends as a query parameter each entry whose key and value are both non-empty. Null or
     * empty values are skipped rather than sent blank. executeGet receives 200 * 1024 = 204800 as
     * its first argument.
     */
    @Override
    protected final String sendRequest(String url, Map<String, String> params)
        throws IOException, JSONException {
      UrlBuilder urlBuilder = new UrlBuilder(url);
      if (params != null) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
            urlBuilder.addParam(entry.getKey(), entry.getValue());
          }
        }
      }
      return NetworkUtils.executeGet(200 * 1024, urlBuilder.toString());
    }
  }

  /**
   * 使用POST请求的业务请求任务
   *
   * @param <T> 业务消息类型
   */
  private abstract static class PostRequestTask<T extends CaptchaRequiredMessage>
      extends BaseApiTask<T> {

    PostRequestTask(Context context, WeakHandler handler, String url, T message) {
      super(context, handler, url, message);
    }

    /**
     * Applies the same filtering as the GET variant, but collects the pairs for executePost. Their
     * order follows HashMap iteration, not the order of the put calls.
     */
    @Override
    protected final String sendRequest(String url, Map<String, String> params)
        throws IOException, JSONException {
      List<NameValuePair> paramsList = new ArrayList<>();
      if (params != null) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
            paramsList.add(new NameValuePair(entry.getKey(), entry.getValue()));
          }
        }
      }
      return NetworkUtils.executePost(url, paramsList);
    }
  }

  /**
   * 对接口结果的封装基类
   */
  public abstract static class CaptchaRequiredMessage {
    /**
     * Starts at 0. execute sets 18 or 12 before sending, 105 for an expired session, or the
     * server's error_code. Any exception run catches is mapped by AppUtil.getErrorCode.
     */
    public int errorCode;
    public String description;
    /**
     * Filled from the error data of a reply. needsCaptcha requires it to be non-empty.
     */
    public String captcha;
    public String alertText;
    /**
     * Set from logid only on an error reply, and stays null after a success.
     */
    public String logId;
    public int apiCode;

    public CaptchaRequiredMessage(int apiCode) {
      this.apiCode = apiCode;
    }

    /**
     * True only for errorCode 1101, 1102 or 1103 together with a non-empty captcha. For example,
     * 1102 with captcha "" gives false, and 1101 with any captcha text gives true.
     */
    public boolean needsCaptcha() {
      return (errorCode == 1101
          || errorCode == 1102
          || errorCode == 1103)
          && !TextUtils.isEmpty(captcha);
    }
  }

  /**
   * Template for every request. Subclasses supply buildParams, sendRequest and parseResult, while
   * run and execute own the checks, the envelope handling and the delivery to the handler. Each
   * AccountApi call submits a new instance that changes its result object in place.
   */
  private abstract static class BaseApiTask<T extends CaptchaRequiredMessage> extends PriorityTask {
    private WeakHandler handler;
    private String url;
    private T result;
    /**
     * Protected so that parseResult implementations can pass the context to AppUtil.getErrorCode.
     */
    protected WeakReference<Context> contextRef;

    BaseApiTask(Context context, WeakHandler handler, String url, T message) {
      this.contextRef = new WeakReference<>(context);
      this.handler = handler;
      this.result = message;
      this.url = url;
    }

    @Override
    public final void run() {
      boolean success = false;
      try {
        success = execute();
      } catch (Throwable t) {
        this.result.errorCode = AppUtil.getErrorCode(contextRef.get(), t);
      }
      // With a null handler the result is dropped. Otherwise obj is the same message object the
      // caller's AccountApi method created.
      if (handler != null) {
        Message message = handler.obtainMessage(success ? 10 : 11);
        message.obj = this.result;
        handler.sendMessage(message);
      }
    }

    private boolean execute() throws IOException, JSONException {
      boolean success = false;
      // The checks run in this order, so nothing is sent without a live context or a network. A
      // collected context gives 18, and no network gives 12.
      if (contextRef.get() == null) {
        result.errorCode = 18;
      } else if (NetworkUtils.getNetworkType(contextRef.get())
          == NetworkUtils.NetworkType.NONE) {
        result.errorCode = 12;
      } else {
        String retString = sendRequest(url, buildParams(result));
        // An empty response body is reported with the same code as a missing context, 18.
        if (StringUtils.isEmpty(retString)) {
          result.errorCode = 18;
        } else {
          JSONObject json = new JSONObject(retString);
          // getString throws when message is absent, and run turns that into an error code. A
          // message other than success or error leaves errorCode at 0 and is only logged.
          String message = json.getString("message");
          if ("success".equals(message)) {
            JSONObject dataJson = json.getJSONObject("data");
            if (dataJson != null) {
              // Exceptions that a parseResult catches itself only set errorCode. success is still
              // set below, so such a reply arrives as what 10 with a non-zero errorCode. Uncaught
              // ones reach run and give what 11.
              parseResult(dataJson, result);
            }
            success = true;
          } else if ("error".equals(message)) {
            result.logId = json.optString("logid");
            JSONObject error = json.getJSONObject("data");
            // An expired session returns early with 105 and skips the failure log below.
            if ("session_expired".equals(error.optString("name"))) {
              result.errorCode = 105;
              return false;
            } else {
              // error_code falls back to the current errorCode, and description, captcha and
              // alert_text become "" when absent.
              result.errorCode = error.optInt("error_code", result.errorCode);
              result.description = error.optString("description");
              result.captcha = error.optString("captcha");
              result.alertText = error.optString("alert_text");
            }
          }
          if (!success) {
            Logger.w("AbsHttpApiThread", "request failed: " + url + " ->\n" + retString);
          }
        }
      }
      return success;
    }

    protected abstract String sendRequest(String url, Map<String, String> params)
        throws IOException, JSONException;

    /**
     * Called once per run, before sending, with the task's own result object.
     */
    protected abstract Map<String, String> buildParams(T ctx);

    protected abstract void parseResult(JSONObject data, T result);
  }

  /**
   * Carries the game login inputs and, after parseResult, the player fields. Its apiCode is 18.
   */
  public static class GameLoginMessage extends CaptchaRequiredMessage {
    public long userId;
    String accessToken;
    public int userType;
    public int sourceType;
    public String openId;
    public String loginId;
    public String gameId;
    public String playerId;
    public String avatar;
    public String nickname;
    public int hasPlayed;
    public int hasVerified;
    public int needVerify;
    public int loginType;

    GameLoginMessage(
        long userId,
        int userType,
        String accessToken,
        String openId,
        int sourceType, int loginType) {
      super(18);
      this.userId = userId;
      this.accessToken = accessToken;
      this.userType = userType;
      this.sourceType = sourceType;
      this.openId = openId;
      this.loginType = loginType;
    }
  }

  public static class AutoLoginMessage extends CaptchaRequiredMessage {
    public LoginInfo loginInfo;
    public int loginType;
    public String loginId;

    public AutoLoginMessage(int type, String loginId) {
      super(-1);
      this.loginType = type;
      this.loginId = loginId;
    }
  }

  public static class VisitorLoginMessage extends CaptchaRequiredMessage {
    public LoginInfo userInfo;

    public VisitorLoginMessage() {
      super(-1);
    }
  }

  public static class BindStatusMessage extends CaptchaRequiredMessage {
    public boolean bound;

    BindStatusMessage() {
      super(-1);
    }
  }

  public static class MobilePasswordResult extends CaptchaRequiredMessage {
    public String ticket;
    public String mobile;
    String password;
    String inputCaptcha;

    MobilePasswordResult(String mobile, String password, String captcha) {
      super(7);
      this.mobile = mobile;
      this.password = password;
      this.inputCaptcha = captcha;
    }
  }

  public static class MobileCodeResult extends CaptchaRequiredMessage {
    public String ticket;
    public String mobile;
    String code;

    MobileCodeResult(String mobile, String code) {
      super(24);
      this.mobile = mobile;
      this.code = code;
    }
  }

  public static class AuthCodeResult extends CaptchaRequiredMessage {
    public String authCode;
    public int authType;
    public String ticket;

    AuthCodeResult(String ticket, int authType) {
      super(-1);
      this.authType = authType;
      this.ticket = ticket;
    }
  }

  public static class AuthResult extends CaptchaRequiredMessage {
    public LoginInfo tokenInfo;
    public int sourceType;
    public int loginType;

    AuthResult(int sourceType, int loginType) {
      super(-1);
      this.sourceType = sourceType;
      this.loginType = loginType;
    }
  }

  /**
   * Its apiCode is the smsType itself, and retryTime starts at 30 before any reply.
   */
  public static class ApiResponse extends CaptchaRequiredMessage {
    public String mobile;
    String inputCaptcha;
    int smsType;
    public int retryTime;

    public ApiResponse(String mobile, String captcha, int smsType) {
      super(smsType);
      this.mobile = mobile;
      this.inputCaptcha = captcha;
      this.smsType = smsType;
      this.retryTime = 30;
    }
  }

  public static class CaptchaRefreshMessage extends CaptchaRequiredMessage {
    public String newCaptcha;

    CaptchaRefreshMessage(int apiCode) {
      super(apiCode);
    }
  }
}
