/*
 * Runs the SDK's user-level logic on top of Pre. init stores the caller's parameter map and checks
 * for an appKey. It then loads config, starts crash capture and a version check, registers with
 * EventBus, creates the anti-addiction timer and may run a privacy check. Each server helper
 * builds a string map, stamps it with the channel and the appKey from data, and passes it to the
 * NetUtil singleton, relaying the result to a OneSdkHttpListener, often behind a progress dialog.
 * Identity state flows from certificationStateServers through getIdentityInfoServers into
 * TimerUtils, and the timer's EventBus events come back to handlers here that reuse mUid.
 */
package com.baidu.mgame.onesdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mgame.onesdk.base.Pre;
import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.baidu.mgame.onesdk.callbacks.OneSdkHttpListener;
import com.baidu.mgame.onesdk.crash.CrashManager;
import com.baidu.mgame.onesdk.json.JSONManager;
import com.baidu.mgame.onesdk.model.MessageEvent;
import com.baidu.mgame.onesdk.model.RequestResultGetOrderId;
import com.baidu.mgame.onesdk.model.RequestResultGetOrderSign;
import com.baidu.mgame.onesdk.model.RequestResultGetParamsSign;
import com.baidu.mgame.onesdk.model.RequestResultGetPrivacyMsg;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.netresponse.BaseResult;
import com.baidu.mgame.onesdk.privacy.PrivacyProtectionUtil;
import com.baidu.mgame.onesdk.utils.ConfigUtils;
import com.baidu.mgame.onesdk.utils.DownloadUtils;
import com.baidu.mgame.onesdk.utils.Identifier;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.PointUtils;
import com.baidu.mgame.onesdk.utils.PutLogObject;
import com.baidu.mgame.onesdk.utils.QServiceCfg;
import com.baidu.mgame.onesdk.utils.RecordUtils;
import com.baidu.mgame.onesdk.utils.TimerUtils;
import com.baidu.mgame.onesdk.utils.UtilTool;
import com.baidu.mgame.onesdk.utils.ViewUtils;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * 用户逻辑层 
 *********************************************************************************/
public class OneSDKAbstract extends Pre {

    /**
     * Parameters the caller passes to init. Only the appKey entry is ever read here. It is copied
     * into most outgoing requests under onesdk_appkey, onesdk_key or appKey. Methods that read it
     * do not check for null, so they need init to have run with a non-null map.
     */
    public Map<String, Object> data;
    /**
     * User id stored by certificationStateServers. The EventBus handlers reuse it for game-time
     * reports, the quit dialog and time-hint statistics. It stays an empty string until that
     * method has been called.
     */
    String mUid = "";

    /**
     * synchronized, so two init calls cannot interleave. super.init runs before validation, so it
     * still happens when the appKey check fails.
     */
    public synchronized void init(Activity activity, Map<String, Object> map) {
        /*** 初始化传入的Activity ****/
        super.init(activity);
        // The map is stored before it is checked, so a rejected map (even null) still replaces any
        // earlier one.
        this.data = map;
        // A null map or a missing appKey reports PARAM_ERROR and stops. None of the setup below
        // runs, including EventBus registration, so the handlers in this class stay inactive.
        if (this.data == null
                || this.data.get("appKey") == null) {
            onCallBack(OneSDKListener.PARAM_ERROR, "参数不合法，请检查appKey是否设置！");
        } else {
            // Calls the no-argument init overload before the config, statistics, crash and version
            // steps.
            init();
            ConfigUtils.initConfigFromLocalFile(activity);
            // Reports a loginbeg statistics point with an empty extra value, right after local
            // config is loaded.
            PointUtils.dataStatistics(this,"loginbeg","");
            CrashManager.init(activity);
            // Depends on data having been stored above, because it reads the appKey without a null
            // check.
            checkVersion();
            // Guarded so that a repeated init does not register this subscriber twice, which
            // EventBus rejects with an exception.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // 初始化防沉迷信息
            TimerUtils.newInstance(activity);
            // The privacy request is sent only when PrivacyProtectionUtil says the notice applies
            // to this activity.
            if (PrivacyProtectionUtil.checkShowPrivacyProtection(activity)) {
                requestPrivacyProtection();
            }
        }
    }

    /**
     * 检查版本
     */
    private void checkVersion() {
        // Concatenating with an empty string turns any non-string appKey into its text form
        // instead of failing a cast.
        String onesdk_appkey = "" + data.get("appKey");
        String channel = getSdkChannel();

        String game_name = UtilTool.getApplicationName(activity);
        String pkg_name = UtilTool.getPackageName(activity);
        String version_int = UtilTool.getVerCode(activity);
        String version_name = UtilTool.getVerName(activity);
        boolean wifi = UtilTool.isWifiConnected(activity);
        String mode = Build.MODEL;
        String mode_version = Build.VERSION.RELEASE;

        // Device and app details sent with the check. getSimpleDataFromServer also adds channel
        // and onesdk_appkey, so the key goes out under both onesdk_key and onesdk_appkey.
        Map<String, String> param = new HashMap<String, String>();
        param.put("onesdk_key", onesdk_appkey);
        param.put("channel", channel);

        param.put("game_name", game_name);
        param.put("pkg_name", pkg_name);
        param.put("version_int", version_int);
        param.put("version_name", version_name);
        param.put("wifi", wifi + "");
        param.put("mode", mode);
        param.put("mode_version", mode_version);

        getSimpleDataFromServer(param, NConstants.checkVersion,
                new OneSdkHttpListener() {

                    @Override
                    public void onResponse(int code, String msg) {
                        try {
                            // The body is parsed as JSON. A missing svalid field makes getInt
                            // throw JSONException, which is caught below, so no update is
                            // attempted.
                            JSONObject data = new JSONObject(msg);
                            int svalid = data.getInt("svalid");
                            // Only svalid equal to 1 starts a download. The url and update_log
                            // fields arrive URL-encoded and are decoded before use.
                            if (svalid == 1) {
                                String url = URLDecoder.decode(data.getString("url"));
                                String update_log = URLDecoder.decode(data.getString("update_log"));
                                int type = data.getInt("type");

                                // type is passed through unchanged to DownloadUtils along with
                                // this instance.
                                DownloadUtils.downloadApk(OneSDKAbstract.this, url, update_log, type);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Version-check failures are ignored, so init goes on as if no update were
                    // offered.
                    @Override
                    public void onError(int code, String msg) {
                    }
                });
    }

    /**
     * 请求时统一附加渠道和appKey，
     * 用户请勿改动
     * 
     * @param param
     * @param url
     * @param sdkHttpListener
     */
    protected void getSimpleDataFromServer(Map<String, String> param,
                                           String url, final OneSdkHttpListener sdkHttpListener) {

        // These puts overwrite any channel or onesdk_appkey the caller set. They mutate the
        // caller's map rather than a copy.
        param.put("channel", getSdkChannel());
        param.put("onesdk_appkey", "" + this.data.get("appKey"));

        NetUtil.getInstance().requestSimpleDataFromServer(param, url,
                new NetUtil.IRequestListener() {
                    @Override
                    public void onRequestSuccess(BaseResult responseData) {
                        LogUtils.i("onesdk", "getSimpleDataFromServer response is " + responseData.getmContent());
                        // Success always reports code 0 with the raw response text, so the
                        // listener must parse it itself.
                        sdkHttpListener.onResponse(0, responseData.getmContent());
                    }

                    @Override
                    public void onRequestError(int requestId, int errorCode, String msg) {
                        // The error code from NetUtil is passed through, and the requestId is
                        // dropped.
                        sdkHttpListener.onError(errorCode, msg);
                    }
                });
    }

    /**
     * Requests an order id for a payment. The caller's map gains appKey, channel, device id and
     * subchannel. Its userId, payfee, gameKey and orderNo entries are read later for statistics.
     */
    protected void syncOrderNoNetWork(Map<String, String> param,
                           final OneSdkHttpListener sdkHttpListener) {
        // The cast means a non-String appKey in data throws ClassCastException here, unlike the
        // concatenation used by the other requests.
        param.put("appKey", (String) this.data.get("appKey"));
        param.put("channel", getSdkChannel());
        param.put("imei", UtilTool.getDeviceId(activity));
        param.put("subchannel", getSubSdkChannel());
        LogUtils.e("pay", "subchannel=" + getSubSdkChannel());

        // userId is captured up front so the failure statistics can report it.
        final String userIdString = param.get("userId");

        // The dialog is shown before the request and cancelled in both callbacks.
        final ProgressDialog mProgress = ViewUtils.showProgress(activity, null, "正在初始化，请稍等...", false, true);
        mProgress.show();
        NetUtil.getInstance().requestGetOrderId(param, new NetUtil.IRequestListener() {

            @Override
            public void onRequestSuccess(BaseResult responseData) {
                // NetUtil's order-id request is expected to deliver a RequestResultGetOrderId. Any
                // other BaseResult subtype would throw ClassCastException here.
                RequestResultGetOrderId rg = (RequestResultGetOrderId) responseData;
                mProgress.cancel();
                // The listener gets the order id with code 0 before the statistics payload below
                // is built.
                sdkHttpListener.onResponse(0, rg.getOrderId());

                // The statistics payload maps payfee to money, gameKey to channelKey and orderNo
                // to cpOrderNo. A key missing from param is left out, because JSONObject.put with
                // a null value removes the name.
                JSONObject msgObject = new JSONObject();
                LogUtils.i("onesdk", "syncOrderNoNetWork response is " + rg.getmContent());
                try {
                    msgObject.put("money",param.get("payfee"));
                    msgObject.put("channelKey",param.get("gameKey"));
                    msgObject.put("cpOrderNo",param.get("orderNo"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // PaySyncOrder with code 0 records a successful order sync for this user.
                PointUtils.dataStatistics(OneSDKAbstract.this, "PaySyncOrder", param.get("userId"), 0, msgObject.toString());

                LogUtils.log_release("下行ACT=1", "orderId=" + rg.getOrderId());
            }

            @Override
            public void onRequestError(int requestId, int errorCode, String msg) {
                mProgress.cancel();
                sdkHttpListener.onError(errorCode, msg);

                LogUtils.log_release("下行ACT=1", "error: " + "errorCode=" + errorCode + " msg=" + msg);

                // Failures are counted as PayOnesdkFail, with the server error code and message.
                PointUtils.dataStatistics(OneSDKAbstract.this, "PayOnesdkFail", userIdString, errorCode, msg);
            }

        });
    }

    protected void uploadOrderSignNetWork(String url,Map<String, String> param,
                           final OneSdkHttpListener sdkHttpListener) {
        // The progress dialog is shown before the request and cancelled on both the success and
        // the error path.
        final ProgressDialog mProgress = ViewUtils.showProgress(activity, null, "正在初始化，请稍等...", false, true);
        mProgress.show();

        // The JSON form of param is built only for the release log line. The request itself is
        // given the map.
        String adata = JSONManager.getJsonBuilder().buildSimpleRequest(param);
        LogUtils.log_release("上行ACT=5", adata);
        NetUtil.getInstance().requestGetOrderSign(url, param, new NetUtil.IRequestListener() {

            @Override
            public void onRequestSuccess(BaseResult responseData) {
                // Assumes NetUtil delivers a RequestResultGetOrderSign for this call.
                RequestResultGetOrderSign rg = (RequestResultGetOrderSign) responseData;
                LogUtils.i("pay", "orderSign= &" + rg.getOrderSign());
                mProgress.cancel();
                // The listener receives the signed order string with code 0.
                sdkHttpListener.onResponse(0, rg.getOrderSign());
                mProgress.cancel();

                LogUtils.log_release("下行ACT=5","orderSign= &" + rg.getOrderSign());
            }

            @Override
            public void onRequestError(int requestId, int errorCode, String msg) {
                mProgress.cancel();
                // Errors reach onError with NetUtil's code. ACT=5 in the release log tags this
                // exchange.
                sdkHttpListener.onError(errorCode, msg);

                LogUtils.log_release("下行ACT=5","error: "+ "errorCode=" + errorCode + " msg=" + msg);
            }
        });
    }

    protected void paramSignNetWork(String url,Map<String, String> param,
                                      final OneSdkHttpListener sdkHttpListener) {
        final ProgressDialog mProgress = ViewUtils.showProgress(activity, null, "正在初始化，请稍等...", false, true);
        mProgress.show();

        // As in the order-sign call, the JSON string feeds only the ACT=4 release log.
        String adata = JSONManager.getJsonBuilder().buildSimpleRequest(param);
        LogUtils.log_release("上行ACT=4", adata);
        NetUtil.getInstance().requestGetParamsSign(url, param, new NetUtil.IRequestListener() {

            @Override
            public void onRequestSuccess(BaseResult responseData) {
                RequestResultGetParamsSign rg = (RequestResultGetParamsSign) responseData;
                LogUtils.i("pay", "paramSign= &" + rg.getLoginParams());
                mProgress.cancel();
                // The listener receives the signed login parameters from getLoginParams, with code
                // 0.
                sdkHttpListener.onResponse(0, rg.getLoginParams());
                mProgress.cancel();

                LogUtils.log_release("下行ACT=4","paramSign= &" + rg.getLoginParams());
            }

            @Override
            public void onRequestError(int requestId, int errorCode, String msg) {
                mProgress.cancel();
                sdkHttpListener.onError(errorCode, msg);

                LogUtils.log_release("下行ACT=4","error: "+ "errorCode=" + errorCode + " msg=" + msg);
            }
        });
    }

    /**
     * Here data is the parameter map, which hides the field of the same name. The channel and
     * appKey are not added automatically.
     */
    protected void sendOrderInfo2Platform(String url,Map<String, String> data ,
                                      final OneSdkHttpListener sdkHttpListener) {
        final ProgressDialog mProgress = ViewUtils.showProgress(activity, null, "正在向平台获取订单信息，请稍等...", false, true);
        mProgress.show();

        String adata = JSONManager.getJsonBuilder().buildSimpleRequest(data);
        LogUtils.log_release("上行ACT=6", adata);
        // Unlike the other requests, NetUtil.sendOrderInfo also receives the activity.
        NetUtil.getInstance().sendOrderInfo(activity, url, data, new NetUtil.IRequestListener() {

            @Override
            public void onRequestSuccess(BaseResult responseData) {
                LogUtils.i("onesdk", "sendOrderInfo2Platform response is " + responseData.getmContent());
                mProgress.cancel();
                sdkHttpListener.onResponse(0, responseData.getmContent());

                LogUtils.log_release("下行ACT=6",responseData.getmContent());
            }

            @Override
            public void onRequestError(int requestId, int errorCode, String msg) {
                mProgress.cancel();
                // Errors come back through onResponse with the nonzero errorCode, not through
                // onError. Listeners tell success from failure by checking for code 0.
                sdkHttpListener.onResponse(errorCode, msg);

                LogUtils.log_release("下行ACT=6","error: "+ "errorCode=" + errorCode + " msg=" + msg);

            }
        });
    }

    /**
     * getSessionVerification 登录
     * 
     * @param params
     * @param sdkHttpListener
     */
    public void sessionVerification(Map<String, String> params,
                                    final OneSdkHttpListener sdkHttpListener) {
        // Each login field is copied from params. An absent key gives null, which is still put
        // into the HashMap and sent.
        String uapi_key = params.get("uapi_key");

        String uid = params.get("uid");
        String token = params.get("token");
        String serverid = params.get("serverid");
        String Ext = params.get("ext");
        String Special_json = params.get("Special_json");

        String os_version = android.os.Build.VERSION.RELEASE;
        String devide_id = UtilTool.getDeviceId(activity);
        String subchannel = getSubSdkChannel();
        String userType = params.get("userType");
        String adId = params.get("adId");
        HashMap<String, String> sessionVerList = new HashMap<String, String>();
        sessionVerList.put("uapi_key", uapi_key);
        // toString throws NullPointerException if the stored map has no appKey.
        sessionVerList.put("onesdk_appkey", data.get("appKey").toString());

        // A subchannel containing lj or nnw, in any case, reports under that fixed channel and
        // takes its subchannel from params instead. For example, LJ_abc gives channel lj. lj is
        // tested first, so a value containing both goes to lj.
        if (null != subchannel && subchannel.toLowerCase(Locale.getDefault()).contains("lj")) {
            sessionVerList.put("channel", "lj");
            subchannel = params.get("subchannel");
        } else if (null != subchannel && subchannel.toLowerCase(Locale.getDefault()).contains("nnw")) {
            sessionVerList.put("channel", "nnw");
            subchannel = params.get("subchannel");
        } else {
            sessionVerList.put("channel", getSdkChannel());
        }
        sessionVerList.put("subchannel", subchannel);

        // userType and adId are sent only when non-empty.
        if (!TextUtils.isEmpty(userType)) {
            sessionVerList.put("userType", userType);
        }
        if (!TextUtils.isEmpty(adId)) {
            sessionVerList.put("adId", adId);
        }
        sessionVerList.put("uid", uid);
        sessionVerList.put("token", token);
        sessionVerList.put("serverid", serverid);
        // Ext and Special_json keep their capitalised keys, and the device id goes out under
        // devideid.
        sessionVerList.put("Ext", Ext);
        sessionVerList.put("Special_json", Special_json);
        sessionVerList.put("osversion", os_version);
        sessionVerList.put("devideid", devide_id);

        NetUtil.getInstance().sessionVerification(sessionVerList, new NetUtil.IRequestListener() {

            @Override
            public void onRequestSuccess(BaseResult responseData) {
                // A null listener or a null response skips everything, including the loginend
                // statistics.
                if (sdkHttpListener != null && responseData != null) {
                    String content = responseData.getmContent();
                    LogUtils.i("onesdk", "login response is " + content);
                    // The listener gets the raw content before it is parsed, so a parse failure
                    // below cannot affect the callback.
                    sdkHttpListener.onResponse(0, content);
                    try {
                        JSONObject json = new JSONObject(content);
                        // loginend is not reported for the oppo channel. Its uid comes from the
                        // response, and a missing uid throws JSONException, which skips the
                        // release log line too.
                        if (!getSdkChannel().toLowerCase(Locale.getDefault()).equals("oppo")) {
                            PointUtils.dataStatistics(OneSDKAbstract.this, "loginend",  json.getString("uid"));
                        }
                        LogUtils.log_release("下行ACT=0", json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onRequestError(int requestId, int errorCode, String msg) {
                if (sdkHttpListener != null) {
                    sdkHttpListener.onError(errorCode, msg);
                }
                // LoginOnesdkFailed is reported with an empty uid even when the listener is null.
                PointUtils.dataStatistics(OneSDKAbstract.this, "LoginOnesdkFailed", "", errorCode, msg);
                LogUtils.log_release("下行ACT=0","error: "+ "errorCode=" + errorCode + " msg=" + msg);
            }
        });
    }


    /**
     * 从服务端查询日志上传配置，开启时上传日志文件
     */
    protected void isOpenLogCos(String gameKey) {
        String onesdk_appkey = "" + this.data.get("appKey");
        String channel = getSdkChannel();

        Map<String, String> param = new HashMap<String, String>();
        // The game key is sent as uapi_key. getSimpleDataFromServer adds channel and onesdk_appkey
        // on top of onesdk_key.
        param.put("uapi_key", gameKey);
        param.put("onesdk_key", onesdk_appkey);
        param.put("channel", channel);
        param.put("imei", UtilTool.getDeviceId(activity));

        String logUrl = NConstants.getQuerySdkLogConfig_Url;
        getSimpleDataFromServer(param, logUrl, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String msg) {
                try {
                    JSONObject data = new JSONObject(msg);
                    // Nothing happens unless errno is 0. A non-empty task_id is stored in
                    // Identifier even when status is not 1, and upLoadLogFile's callbacks later
                    // read it from there.
                    int errno = data.getInt("errno");
                    if (errno == 0) {
                        int status = data.getInt("status");
                        String taskId = data.getString("task_id");
                        if (!TextUtils.isEmpty(taskId)) {
                            Identifier.setTaskid(taskId);
                        }
                        // status 1 starts the upload and then sets the open-log flag. The upload
                        // runs asynchronously, so it may still be in flight when the flag is set.
                        if (status == 1) {
                            upLoadLogFile(taskId);
                            Identifier.setOpenLog(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }   
            }

            @Override
            public void onError(int code, String msg) {
                // Failures to fetch the log config are only logged at debug level.
                LogUtils.d("TAG", msg);
            }
        });
    }


    /**
     * 上传文件
     * @param taskId    任务id
     */
    public void upLoadLogFile(final String taskId) {
        // Builds an upload object from this activity's QServiceCfg and runs it asynchronously. The
        // Tencent COS result listener reports the outcome back.
        QServiceCfg cfg = QServiceCfg.instance(activity);
        final PutLogObject putObjectSample = new PutLogObject(cfg);
        putObjectSample.startAsync(activity, new CosXmlResultListener() {

            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                final String url = result.accessUrl;
                // Uses the task id stored in Identifier, not the taskId argument. Success (state
                // 1, with the access URL) is reported only when both values are non-empty.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(Identifier.getTaskid())) {
                    requestLogResult(Identifier.getTaskid(), url, 1);
                }
                LogUtils.d("upLoadLogFile", "上传成功");
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException exception,
                               CosXmlServiceException serviceException) {
                if (!TextUtils.isEmpty(Identifier.getTaskid())) {
                    // Failure reports state -1 with an empty URL, again only when a task id is
                    // stored.
                    requestLogResult(Identifier.getTaskid(), "", -1);
                }
                LogUtils.d("upLoadLogFile", "上传失败");
            }
        });
    }


    /**
     * 日志结果上传
     * @param taskid            任务id
     * @param url               成功url
     * @param state             状态
     */
    public void requestLogResult(String taskid, String url, int state) {
        Map<String, String> param = new HashMap<String, String>();
        // task_state carries the state as decimal text, 1 or -1 when called from upLoadLogFile.
        // getSimpleDataFromServer adds channel and appKey to these three keys.
        param.put("task_state", String.valueOf(state));
        param.put("log_url", url);
        param.put("task_id", taskid);
        String logUrl = NConstants.getRecordSdkLog_Url;
        getSimpleDataFromServer(param, logUrl, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String msg) {
                // The outcome is only logged, and nothing is retried.
                LogUtils.d("requestLogResult", "requestLogResult: code=" + code + "msg=" + msg);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.d("requestLogResult", "requestLogResult: errorMessage=" + msg);
            }
        });
    }


    /**
     * 进入游戏后用户的游戏时长上报接口
     * @param uid       用户ID
     * @param playduration      防沉迷信息中的游戏时长内容
     */
    public void postGameTimeInfo(String uid, int playduration) {
        Log.e("onesdk", "进入postGameTimeInfo");
        // Calls NetUtil directly rather than getSimpleDataFromServer, so only the five keys set
        // here are sent.
        HashMap<String, String> param = new HashMap<>();
        param.put("onesdk_appkey", (String)this.data.get("appKey"));
        param.put("uid", uid);
        param.put("channel", getSdkChannel());
        // The play duration is sent as decimal text, exactly as passed in.
        param.put("duration", playduration+"");
        param.put("devideid", UtilTool.getDeviceId(activity));

        NetUtil.getInstance().requestSimpleDataFromServer(param,NConstants.reportGameDuration_Url, new NetUtil.IRequestListener() {
            @Override
            public void onRequestSuccess(BaseResult responseData) {
                try {
                    JSONObject jsonObj = new JSONObject(responseData.getmContent());
                    // optInt returns 0 when errno is missing, so a response without errno is
                    // treated as success.
                    int errorNo = jsonObj.optInt("errno");
                    if (errorNo == 0) {
                        int isReset = jsonObj.optInt("is_reset", 0);
                        int totalDuration = jsonObj.optInt("total_duration");
                        int alreadyDuration = jsonObj.optInt("already_duration");
                        // is_reset 1 resets the timer with the server's totals; otherwise the
                        // totals are only set. Missing totals read as 0 through optInt.
                        if (isReset == 1) {
                            TimerUtils.resetData(totalDuration, alreadyDuration);
                        } else {
                            TimerUtils.setTimeData(totalDuration, alreadyDuration);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, and the timer keeps its local values.
            @Override
            public void onRequestError(int requestId, int errorCode, String msg) {

            }
        });
    }

    /**
     * 防沉迷类从服务端获取数据，主要是改变了参数的默认值，包含了osVersion  deviceId serverid subchannel
     * @param param     传递的post参数
     * @param url       接口地址
     * @param sdkHttpListener       接口回调
     */
    public void getVerifiedDataFromServer(Map<String, String> param,
                                           String url, final OneSdkHttpListener sdkHttpListener) {

        // These overwrite any caller-set channel and appKey, then device id, OS version and
        // subchannel are added, all in the caller's map.
        param.put("channel", getSdkChannel());
        param.put("onesdk_appkey", "" + this.data.get("appKey"));

        param.put("devideid", UtilTool.getDeviceId(activity));
        String mode_version = android.os.Build.VERSION.RELEASE;
        param.put("osversion", mode_version);
        param.put("subchannel", getSubSdkChannel());

        // LJ 子渠道统一按 lj 渠道上报
        if (null != getSubSdkChannel() && getSubSdkChannel().toUpperCase(Locale.getDefault()).contains("LJ")) {
            param.put("channel", "lj");
            param.put("subchannel", "lj_" + getSdkChannel().toLowerCase(Locale.getDefault()));
        }

        // serverid defaults to 0 only when the key is absent. A key the caller put with a null
        // value stays null.
        if (!param.containsKey("serverid")) {
            param.put("serverid", "0");
        }

        // A subchannel containing lj or LJ keeps the value set above. Any other subchannel,
        // including one whose only match is a mixed-case form, is written back as the raw value.
        String subchannel = getSubSdkChannel();
        if (subchannel != null && (subchannel.contains("lj") || subchannel.contains("LJ"))) {
            subchannel = param.get("subchannel");
        }
        param.put("subchannel", subchannel);

        NetUtil.getInstance().requestSimpleDataFromServer(param, url,
                new NetUtil.IRequestListener() {
                    @Override
                    public void onRequestSuccess(BaseResult responseData) {
                        // Success returns code 0 with the raw content, without parsing it.
                        sdkHttpListener.onResponse(0, responseData.getmContent());

                    }

                    @Override
                    public void onRequestError(int requestId, int errorCode, String msg) {
                        sdkHttpListener.onError(errorCode, msg);
                    }
                });
    }

    /**
     * 查询用户防沉迷信息
     * @param appKey         1	string	游戏appKey
     * @param uid       2	string	用户id
     */
    public void certificationStateServers(String appKey, String uid) {
        // uid is stored before the request, so the EventBus handlers use it even if the query
        // fails.
        mUid = uid;
        HashMap<String, String> verifiedMap = new HashMap<>();
        verifiedMap.put("uapi_key", appKey);
        getVerifiedDataFromServer(verifiedMap, NConstants.getCertificationState_Url, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String msg) {
                LogUtils.e("onesdk", msg);
                try {
                    JSONObject jsonObj = new JSONObject(msg);
                    // errno is read with optInt, so a missing field counts as 0 and the body is
                    // processed as a success.
                    int errorNo = jsonObj.optInt("errno");
                    if (errorNo == 0) {
                        int needVer = jsonObj.optInt("is_need_verify");
                        int forceVer = jsonObj.optInt("is_force_verify");
                        int adultVer = jsonObj.optInt("is_adult_verify");
                        // TimerUtils.isNeedVer becomes true only when is_adult_verify and
                        // is_force_verify are both 1. Any other combination clears it, including
                        // missing fields that optInt reads as 0.
                        if (adultVer == 1 && forceVer == 1) {
                            TimerUtils.isNeedVer = true;
                        } else {
                            TimerUtils.isNeedVer = false;
                        }

                        // Only is_need_verify 1 goes on to the identity lookup, which is given
                        // is_force_verify. isNeedVer is already set at that point.
                        if (needVer == 1) {
                            getIdentityInfoServers(forceVer, appKey, uid);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }  
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }


    /**
     * 获取实名信息
     * @param isForce       是否游戏强制用户填写实名信息（防沉迷开关）
     * @param appKey         1	string	游戏appKey
     * @param uid       2	string	用户id
     */
    private void getIdentityInfoServers(final int isForce, String appKey, final String uid) {
        HashMap<String, String> verifiedMap = new HashMap<>();
        verifiedMap.put("uapi_key", appKey);
        verifiedMap.put("uid", uid);
        // Sent through getVerifiedDataFromServer, so channel, device id, OS version and a serverid
        // default are added to uapi_key and uid.
        getVerifiedDataFromServer(verifiedMap, NConstants.getIdentityInfo_Url, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String msg) {
                LogUtils.e("onesdk", msg);
                try {
                    JSONObject jsonObj = new JSONObject(msg);
                    int errorNo = jsonObj.optInt("errno");
                    if (errorNo == 0) {
                        int realName = jsonObj.optInt("is_realname");
                        int adult = jsonObj.optInt("is_adult");
                        // is_realname 0 opens the verification web dialog in authenticate mode,
                        // with the force flag as text; for example, force 1 becomes "1".
                        if (realName == 0) {
                            ViewUtils.showVerWebViewDialog(activity,
                                    NConstants.certificationWebH5Url,
                                    isForce + "",
                                    "" + data.get("appKey"),
                                    uid,
                                    getSdkChannel(),
                                    getSubSdkChannel(),
                                    getSdkVersion(),
                                    "authenticate");
                        } else {
                            // For users who already have a real name, anti-addiction timing starts
                            // only when isNeedVer was set by the state query and is_adult is 0.
                            // Otherwise timing is shut down.
                            if (TimerUtils.isNeedVer && adult == 0) {
                                TimerUtils.newInstance(activity).startAntiAddiction();
                            } else {
                                TimerUtils.newInstance(activity).shutdownTiming();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }   
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }


    /**
     * Lifecycle hooks drive the shared timer: resume restarts it, and stop pauses it.
     */
    @Override
    public void onResume() {
        // 恢复计时器
        TimerUtils.newInstance(activity).restartTiming();
    }

    @Override
    public void onStop() {
        //暂停计时器
        TimerUtils.newInstance(activity).pauseTiming();
    }

    /**
     * Unregisters to match the guarded registration in init, so the handlers below stop receiving
     * events after destroy.
     */
    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus监听轮询事件，上报游戏时长
     * @param event     事件
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onPostTimeEvent(MessageEvent event) {
        // All three handlers receive every MessageEvent and filter on type. An event with a null
        // type would throw NullPointerException in each of them.
        if (event.type.equals("start_polling")) {
            LogUtils.e("onesdk", "eventbus---onPostTimeEvent");
            // Reports the play time for mUid, which is empty until certificationStateServers has
            // run.
            postGameTimeInfo(mUid, TimerUtils.getPlayTime());
        }
    }

    /**
     * EventBus监听弹出退出提示框
     * @param event     事件
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onShowDialogEvent(MessageEvent event) {
        if (event.type.equals("show_quit_dialog")) {
            LogUtils.e("onesdk", "eventbus---onShowDialogEvent");
            // Shows the same web dialog as the identity check, in closure mode with an empty force
            // flag.
            ViewUtils.showVerWebViewDialog(activity,
                    NConstants.certificationWebH5Url,
                    "",
                    "" + data.get("appKey"),
                    mUid,
                    getSdkChannel(),
                    getSubSdkChannel(),
                    getSdkVersion(),
                    "closure");

        }
    }

    /**
     * EventBus监听时间提示进行数据上报
     * @param event     事件
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onPostPointEvent(MessageEvent event) {
        if (event.type.equals("show_time_toast")) {
            LogUtils.e("onesdk", "eventbus---onPostPointEvent");
            // The code field is always 0 for time hints. The message text comes from the event.
            int msgType = 0;
            JSONObject json = new JSONObject();
            try {
                json.put("uid", mUid);
                json.put("page","Time_hints");
                json.put("msg", event.getCustomMsg());
                json.put("code",msgType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent as a certification statistics point tagged with the Time_hints page.
            PointUtils.dataStatistics(OneSDKAbstract.this,"certification",json);

        }
    }

    /**
     * 保存记录
     * @param type  记录类型
     * @param cporderId   CP订单号
     * @param money   金额
     * @param uid   用户id
     */
    public void saveHistory(String type, String cporderId, String money, String uid) {
        // The record is a JSON string holding the current epoch milliseconds, device id, CP order
        // id, amount and uid. RecordUtils.start receives it together with the type.
        JSONObject payItem = new JSONObject();
        try {
            payItem.put("time", System.currentTimeMillis());
            payItem.put("deviceId", UtilTool.getDeviceId(activity));
            payItem.put("cporderId", cporderId);
            payItem.put("money", money);
            payItem.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RecordUtils.start(type, payItem.toString());
    }



    /**
     * 请求隐私保护的接口
     */
    public void requestPrivacyProtection() {
        HashMap<String, String> map = new HashMap<>();
        // Only the appKey and channel are sent; this request bypasses getSimpleDataFromServer.
        String onesdk_appkey = "" + data.get("appKey");
        String channel = getSdkChannel();
        map.put("onesdk_appkey", onesdk_appkey);
        map.put("channel", channel);
        NetUtil.getInstance().requestPrivacyProtection(
                NConstants.checkPrivacyProtection_url, map,
                new NetUtil.IRequestListener() {

            @Override
            public void onRequestSuccess(BaseResult responseData) {
                if (null != responseData) {
                    LogUtils.i("onesdk", "responseData : " + responseData.getmContent());
                    // Only a RequestResultGetPrivacyMsg goes on to the privacy version check. Any
                    // other result is only logged.
                    if (responseData instanceof RequestResultGetPrivacyMsg) {
                        PrivacyProtectionUtil.checkPrivacyProtectionVersion(activity, (RequestResultGetPrivacyMsg) responseData);
                    }
                }
            }

            @Override
            public void onRequestError(int requestId, int errorCode, String msg) {
                // Errors are logged only, under the same ACT=0 tag the login path uses.
                LogUtils.log_release("下行ACT=0", "error: " + "errorCode=" + errorCode + " msg=" + msg);
                LogUtils.i("onesdk", "errorCode ：" + errorCode + " msg : " + msg);
            }
        });

    }


}
