/*
 * Runs the anti-addiction flow. It asks backend endpoints whether verification is on and what the
 * user's real-name and age status is. It then stops limits for adults, shows web dialogs for
 * identity, time or payment limits, or starts timing through AddictionUtils or CertSingleManager.
 * Requests go through the inherited getVerifiedDataFromServer, and response handlers chain into
 * further requests: certificationStateServers leads to getIdentityInfoServers, which leads to
 * getGameUserPlayTime or getGameState. preventAddictionData must run first, because it registers
 * with EventBus and creates the SharedPreferences helper and CertSingleManager that most later
 * steps use. Periodic work comes back through EventBus events and a minute-tick broadcast
 * receiver, and age and adult level are cached in SharedPreferences under keys scoped by channel
 * and uid.
 */
package com.baidu.mgame.onesdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import com.baidu.mgame.onesdk.OneSDKAbstract;
import com.baidu.mgame.onesdk.callbacks.GameAddictionListener;
import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.baidu.mgame.onesdk.callbacks.OneSdkFunListener;
import com.baidu.mgame.onesdk.callbacks.OneSdkHttpListener;
import com.baidu.mgame.onesdk.certification.CertSingleBean;
import com.baidu.mgame.onesdk.certification.CertSingleManager;
import com.baidu.mgame.onesdk.certification.PromptCertDialog;
import com.baidu.mgame.onesdk.model.MessageEvent;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.utils.AddictionUtils;
import com.baidu.mgame.onesdk.utils.HeartUtils;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.SharedPreferencesHelperUtil;
import com.baidu.mgame.onesdk.utils.UtilTool;
import com.baidu.mgame.onesdk.utils.ViewUtils;
import com.baidu.mgame.onesdklib.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited activity, data map, channel getters, onCallBack and request helper. One
 * instance keeps all per-user verification state in fields, so setSPUid and setToken should be
 * called before the certification requests so that request maps and preference keys carry the
 * right user.
 */
public class PreventAddictionManager extends OneSDKAbstract {

    private static final String TAG = PreventAddictionManager.class.getSimpleName();
    /**
     * Tag used for error logs of the certification-info endpoint.
     */
    private static final String TAG_ADDI = TAG + "-ADDICTION";
    // 不走持续在线接口的游戏
    private static final String[] SINGLE_GAME_CHANNEL = {"oppo_single"};
    // 走以前SDK时间控制的游戏
    private static final String[] HEART_GAME_CHANNEL = {"bridetra","banshu"};
    private CertSingleManager certSingleManager;
    private SharedPreferencesHelperUtil spInstance;
    /**
     * Empty until setSPUid or certificationStateServers fills it. It is sent in most requests and
     * forms the tail of every preference key, so values stored while it was empty are not found
     * after it is set.
     */
    private String uid = "";
    private String mToken = "";
    public String mUnionid = "";
    public int mAge = -1;
    /**
     * Uses the same level scale as transformAge and the server's hasAdult field; -1 means not yet
     * known.
     */
    public int mHasAdult = -1;
    /**
     * Sent to the certification-info endpoint only when non-empty.
     */
    public String Special_json = "";
    private PromptCertDialog promptDialog;
    /**
     * All three stay -1 until certificationStateServers gets a successful response.
     * showWebCertificationDialog sends gameIsForce and gameIdentity as text, so an earlier call
     * sends "-1".
     */
    public int gameIsForce = -1;        //后端返回的强制or弱制弹框
    public int gameAdultVer = -1;       //后端返回是否开启成年验证
    public int gameIdentity = -1;       //后端返回是否验证实名

    //SharePreference参数
    private String spAge = "age";
    private String spHasAdult = "hasAdult";
    private String spUnionid = "unionid";

    /**
     * Text form of the adult status, set from is_adult in getIdentityInfoServers or from
     * transformAge in onJSEvent. It is null until then, and because "1".equals(null) is false, a
     * null value counts as not adult in openChannelPrevent, getIdentityInfoServers and
     * isAdultControlGame.
     */
    private String adult;
    private GameAddictionListener gListener;     //游戏服务防沉迷回调

    /**
     * Created once in the constructor, so registerTimeBc and unRegisterTimeBc always act on the
     * same receiver instance.
     */
    private final BroadcastReceiver mTimeReceiver;

    public final String NO_VERIFIED = "NO_VERIFIED";
    /**
     * False until the first oldHeartReport, which flips it so that only that first report sends
     * duration 0.
     */
    boolean isFirstReportHeart;
    /**
     * Tracks whether mTimeReceiver is currently registered, so neither registration nor
     * unregistration runs twice. Android throws when unregistering a receiver that is not
     * registered.
     */
    private boolean mReceiverTag = false;
    // 0:默认没有启动 1:启动持续在线时间统计(当前一些渠道指定的统计在线时间接口) 2:启动单机时间统计
    private int mTimeState = 0;
    /**
     * The values registerTimeBc stores in mTimeState; the caller picks one per registration.
     */
    private final int netGameState = 1;
    private final int singleGameState = 2;


    public PreventAddictionManager() {
        mTimeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_TIME_TICK arrives once a minute, so this check matches only the tick at
                // exactly 21:00 local time. A tick at 20:59 or 21:01 does nothing.
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);
                if ((hour == 21 && min == 0)) {
                    // mTimeState picks which report runs; state 0 matches neither branch, but the
                    // receiver is still removed.
                    if (mTimeState == netGameState) {
                        updateOnlineTime();
                    } else if (mTimeState == singleGameState) {
                        certSingleManager.onSingleGameHeart();
                    }
                    // 一个生命周期内，定时更新在线时间一次，不需要多次注册与解注册
                    unRegisterTimeBc();
                }
            }
        };
    }

    /**
     * 防沉迷的整体初始化
     */
    public void preventAddictionData() {
        // The guard stops a second call from registering with EventBus twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Must run before any SP getter or setter, because they all dereference spInstance.
        spInstance = SharedPreferencesHelperUtil.getInstance(activity);        //初始化SP
        initGameCertificationInfo();
    }

    /**
     * 初始化单机认证管理及其参数
     */
    private void initGameCertificationInfo() {
        // Each call replaces the manager, so every later startCertSingle, setOpenTag and heart
        // call reaches the newest instance.
        certSingleManager = new CertSingleManager(activity);
        certSingleManager.initData(getSdkChannel());
        Map<String, String> map = new HashMap<>();
        // appKey from the inherited data map is handed to the manager for its web dialogs,
        // together with channel, subchannel and SDK version.
        map.put("appId", (String) data.get("appKey"));
        map.put("channel", getSdkChannel());
        map.put("subchannel", getSubSdkChannel());
        map.put("sdkver", getSdkVersion());
        certSingleManager.setWebDialogParams(map);
        certSingleManager.setDelayTime(180); // 单机游戏静默后展示弹框的延时
        certSingleManager.setCycleTime(180); // 单机游戏弹框间隔
    }

    /**
     * A non-null listener is the only test isGameAddiction makes. Setting one switches several
     * branches from showing web dialogs to sending callbacks to the game.
     */
    public void setGameListener(GameAddictionListener gListener) {
        this.gListener = gListener;
    }


    //------------------------区分出单机游戏(防沉迷系SDK自己做)和联网游戏(防沉迷走接口)------------------------

    public void getVerifiedIsOpen(final String timeGameFlag) {
        HashMap<String, String> map = new HashMap<>();
        getVerifiedDataFromServer(map, NConstants.GET_VERIFIEDISOPEN, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("errno") == 0) {
                        int isVerified = jsonObject.optInt("is_need_verify");  //0:不进行认证 1:调用认证
                        // The open flag is stored even when verification is off, so later
                        // getOpenTag checks see false.
                        certSingleManager.setOpenTag(isVerified == 1);
                        if (isVerified == 1) {
                            if (timeGameFlag.equals(NO_VERIFIED)) {
                                registerTimeBc(singleGameState);
                                certSingleManager.startCertSingle(new CertSingleBean(getSPHasAdult()));
                            } else {
                                getCertificationInfo(timeGameFlag);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                LogUtils.e("getVerifiedIsOpen code is " + code + " errorMessage=" + errorMessage);
                // 加入是否有网的情况，无网的情况时间控制也生效
                if (code == NetUtil.ERROR_NETWORK) {
                    if (!UtilTool.isNetworkAvailable(activity)) {
                        registerTimeBc(singleGameState);
                        certSingleManager.startCertSingle(new CertSingleBean(getSPHasAdult()));
                    }
                }
            }

        });
    }

    /**
     * Sends token and uid, plus birthday and Special_json when present. On success it caches
     * hasAdult, age and unionid in fields and preferences, then branches on hasAdult.
     */
    public void getCertificationInfo(final String timeGameFlag) {
        HashMap<String, String> map = new HashMap<>();
        map.put("token", mToken);
        map.put("uid", uid);
        if (!TextUtils.isEmpty(timeGameFlag)) {
            map.put("birthday", timeGameFlag);
        }
        if (!TextUtils.isEmpty(Special_json)) {
            map.put("Special_json", Special_json);
        }
        getVerifiedDataFromServer(map, NConstants.GET_CERTIFICATIONINFO, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errmsgNo = jsonObject.optInt("errno");   //0表示成功
                    // getString throws when errmsg, or later unionid, is missing. Control then
                    // lands in the catch, and every update below is skipped even when errno is 0.
                    String errmsg = jsonObject.getString("errmsg");  //错误码描述
                    if (errmsgNo == 0) {
                        mHasAdult = jsonObject.optInt("hasAdult");   //-1:出生时间不合法 1:成人 2:16-18岁 3:8-16岁 4:8岁以下
                        mAge = jsonObject.optInt("age");             //实际年龄
                        mUnionid = jsonObject.getString("unionid");  //联合登陆授权码
                        setSPAge(mAge);
                        setSPHasAdult(mHasAdult);
                        setSPUnionid(mUnionid);
                        // A hasAdult outside -1 to 4, such as 0 from optInt's default when the key
                        // is absent, matches no case, so only the stored values change.
                        switch (mHasAdult) {
                            case -1:
                                // 出生时间不合法需要显示本地或者web弹框让其填写生日，这种情况下打开弹框提示实名认证
                                registerTimeBc(singleGameState);
                                certSingleManager.startCertSingle(new CertSingleBean(mHasAdult));
                                break;
                            case 1:
                                //成年人不限制
                                AddictionUtils.getInstance().stopAntiAddiction();
                                break;
                            case 2:
                            case 3:
                            case 4:
                                //未成年有时间限制
                                getGameUserPlayTime();
                                break;
                        }
                    } else {
                        LogUtils.e(TAG_ADDI, "errorNo=" + errmsgNo + " errmsg=" + errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                LogUtils.e("getCertificationInfo code is " + code + " errorMessage=" + errorMessage);
            }

        });
    }

    //    -------------------联网游戏防沉迷接口走的逻辑---------------------

    public void getGameUserPlayTime() {
        // mUnionid must already be set by getCertificationInfo or getIdentityInfoServers,
        // otherwise an empty unionid is sent. is_use 1 starts timing with total_duration, 0 and 2
        // show a limit dialog and stop the timer, and any other value does nothing.
        HashMap<String, String> map = new HashMap<>();
        map.put("unionid", mUnionid);
        map.put("uid", uid);
        getVerifiedDataFromServer(map, NConstants.GET_ONLINE_TIME, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("errno") == 0) {
                        int isUse = jsonObject.optInt("is_use");
                        int total_duration = jsonObject.optInt("total_duration");
                        switch (isUse) {
                            case 0:
                                showWebDialogPeriodLimit();
                                AddictionUtils.getInstance().stopAntiAddiction();
                                break;
                            case 1:
                                openChannelPrevent(total_duration);
                                break;
                            case 2:
                                //拒绝非法请求
                                showWebDialogTimeLimit();
                                AddictionUtils.getInstance().stopAntiAddiction();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                LogUtils.e("getGameUserPlayTime code is " + code + " errorMessage=" + errorMessage);
            }

        });
    }


    /**
     * 上报游戏在线时间，用做时段及时长的限制(渠道游戏统一接口)
     */
    public void updateOnlineTime() {
        // Called from the 21:00 tick and the start_net_game event. Unlike getGameUserPlayTime, its
        // response can only stop timing, never start it.
        HashMap<String, String> map = new HashMap<>();
        map.put("unionid", mUnionid);
        map.put("uid", uid);
        getVerifiedDataFromServer(map, NConstants.ONLINE_TIME, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("errno") == 0) {
                        int isUse = jsonObject.optInt("is_use");
                        updateOnlineTimeResponse(isUse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                LogUtils.e("updateOnlineTime code is " + code + " errorMessage=" + errorMessage);
            }

        });
    }

    /**
     * updateOnlineTime在线时间统计返回处理方法
     *
     * @param isUse 服务端返回的is_use
     */
    private void updateOnlineTimeResponse(final int isUse) {
        // is_use 1, or any unlisted value, leaves the running timer untouched.
        if (isUse == 0) {
            showWebDialogPeriodLimit();
            AddictionUtils.getInstance().stopAntiAddiction();
        } else if (isUse == 2) {
            showWebDialogTimeLimit();
            AddictionUtils.getInstance().stopAntiAddiction();
        }
    }


    //------------------------联网游戏接口，获取认证状态、实名认证信息------------------------

    /**
     * 重新认证接口, 来判断是否重新认证和强制还是弱制认证
     */
    public void certificationStateServers(final String uapi_key) {
        HashMap<String, String> map = new HashMap<>();
        // A missing uid is replaced by the device id before the request, so the identity request
        // and preference keys that follow use it.
        if (TextUtils.isEmpty(uid)) {
            uid = UtilTool.getDeviceId(activity);
        }
        map.put("uapi_key", uapi_key);
        getVerifiedDataFromServer(map, NConstants.getCertificationState_Url, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("errno") == 0) {
                        int is_need_verify = jsonObject.optInt("is_need_verify");
                        int is_force_verify = jsonObject.optInt("is_force_verify");
                        int is_adult_verify = jsonObject.optInt("is_adult_verify");
                        int is_identity_verify = jsonObject.optInt("is_identity_verify");
                        // The open flag needs both switches; for example, adult 1 with force 0
                        // gives false, which steers getIdentityInfoServers away from its open-tag
                        // branch.
                        certSingleManager.setOpenTag((is_adult_verify == 1) && (is_force_verify == 1));
                        // Kept for isAdultControlGame and the web certification dialog.
                        gameIsForce = is_force_verify;
                        gameAdultVer = is_adult_verify;
                        gameIdentity = is_identity_verify;
                        if (is_need_verify == 1) {
                            //拿adult和unionid
                            getIdentityInfoServers(uapi_key);
                        } else {
                            // When no verification is needed, a game with a listener is told to
                            // show no countdown and no forced prompt.
                            if (isGameAddiction()) {
                                onAddictionInfoCallback(false, false);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                LogUtils.e("certificationStateServers code: " + code + " errorMessage: " + errorMessage);
                if (code == NetUtil.ERROR_NETWORK) {
                    if (!UtilTool.isNetworkAvailable(activity)) {
                        // 有一些不能请求认证的游戏，游戏不走防沉迷
                        if (!isGameAddiction()) {
                            registerTimeBc(singleGameState);
                            certSingleManager.startCertSingle(new CertSingleBean(getSPHasAdult()));
                        }
                    }
                }
            }

        });
    }

    /**
     * 获取实名认证信息
     */
    private void getIdentityInfoServers(final String uapi_key) {
        // Sends uapi_key and uid. On success it stores unionid, falling back to uid. It then
        // either asks for real-name verification or, for verified users, caches age and level and
        // picks a time-check path.
        HashMap<String, String> map = new HashMap<>();
        map.put("uapi_key", uapi_key);
        map.put("uid", uid);
        getVerifiedDataFromServer(map, NConstants.getIdentityInfo_Url, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("errno") == 0) {
                        String isRealName = jsonObject.optString("is_realname");
                        //" "0" 未实名; "1" 实名(进一步获取age判断是否满18）; "2" 过度期
                        adult = jsonObject.optString("is_adult");   // " "-1" 无法识别; "0" 未成年; "1" 成年; "2" 触发强制认证
                        int age = jsonObject.optInt("age");        //后台返回的年龄
                        mUnionid = jsonObject.optString("unionid", uid);  //唯一标识,没有则使用uid
                        setSPUnionid(mUnionid);
                        // For an unverified user, a game with a listener gets a countdown
                        // callback, forced when gameIsForce is 1; otherwise the H5 certification
                        // page opens.
                        if ("0".equals(isRealName)) {
                            if (isGameAddiction()) {
                                onAddictionInfoCallback(true, gameIsForce == 1 ? true : false);//弹框倒计时
                            } else {
                                //调用h5认证
                                showWebCertificationDialog();
                            }
                        } else {
                            if (isGameAddiction()){
                                onAddictionInfoCallback(false, false);
                            }
                            setSPAge(age);
                            // Age becomes a level through transformAge; for example, 17 gives 2.
                            setSPHasAdult(transformAge(age));
                            // With the open tag true and adult "0", channel "bridetra" goes to
                            // getGameUserPlayTime and any other channel goes to getGameState. With
                            // the open tag false, adult "0", gameIsForce 0, gameAdultVer 1 and a
                            // listener set, isAdultControlGame is true and getGameState runs. An
                            // adult "1" user on a channel in neither list only stops the
                            // single-game timer.
                            if (certSingleManager.getOpenTag() && !"1".equals(adult)) {
                                if (isHeartGame()) {
                                    // 已经实名，走实名接口
                                    getGameUserPlayTime();
                                } else {
                                    // 已经实名，走单机(不走老的SDK防沉迷)
                                    getGameState();
                                }
                            } else {
                                //单独拿adult is_adult -1无法识别; 0未成年; 1成年; 2触发强制认证
                                if (isAdultControlGame()) {
                                    // 已经实名，走独立接口
                                    getGameState();
                                } else if (isHeartGame()) {
                                    // 已经实名，走老的SDK防沉迷
                                    getGameUserPlayTime();
                                } else {
                                    certSingleManager.stopAntiAddiction();
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                LogUtils.e("getIdentityInfoServers code: " + code + " errorMessage: " + errorMessage);

            }
        });

    }

    private boolean isAdultControlGame() {
        // Any adult value other than "-1" or "1" counts here, including "0", "2", a transformAge
        // level or null.
        boolean isChannelAdult = !"-1".equals(adult) && !"1".equals(adult);
        boolean forceChannel = (gameIsForce == 0) && (gameAdultVer == 1);
        // For example, a game with a listener, adult "0", gameIsForce 0 and gameAdultVer 1 gives
        // true; gameIsForce 1 gives false.
        return isGameAddiction() && isChannelAdult && forceChannel;
    }

    /**
     * Sends code 111 with the countdown and force flags. gListener is dereferenced directly, so
     * every caller checks isGameAddiction first.
     */
    private void onAddictionInfoCallback(boolean showDialogTime, boolean isForce) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("isShowCountdown", showDialogTime);
        params.put("isForce", isForce);
        gListener.onAddictionCallBack(111, params);
    }

    public void startH5AddictionDialog() {
        //调用h5认证
        showWebCertificationDialog();
    }

    // ----------------------------获取单机在线时间----------------------------

    public void getGameState() {
        // is_use 1 registers the tick receiver in single mode and starts the single-game check
        // with the cached level and the server's elapsed and total durations. 0 and 2 show the
        // period or duration dialog and stop the single-game timer.
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", uid);
        getVerifiedDataFromServer(map, NConstants.getGameState_Url, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("errno") == 0) {
                        int is_use = jsonObject.optInt("is_use");
                        int total_duration = jsonObject.optInt("total_duration");
                        int already_duration = jsonObject.optInt("already_duration");
                        if (is_use == 1) {
                            //未参与游戏时段限制
                            registerTimeBc(singleGameState);
                            CertSingleBean bean = new CertSingleBean();
                            bean.setAdult(getSPHasAdult());
                            bean.setAlreadyTime(already_duration);
                            bean.setTotalTime(total_duration);
                            certSingleManager.startCertSingle(bean);
                        } else if (is_use == 0) {
                            //参与游戏时段限制
                            showWebDialogPeriodLimit();
                            certSingleManager.stopAntiAddiction();
                        } else if (is_use == 2) {
                            //拒绝非法请求
                            showWebDialogTimeLimit();
                            certSingleManager.stopAntiAddiction();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                LogUtils.e("getGameState code: " + code + " errorMessage: " + errorMessage);
            }

        });
    }

    //------------------------兼容之前的_isHeart方式------------------------

    public void oldHeartReport() {
        // Reports play duration for the legacy heart path; it runs on the heart_running event and
        // ignores the response body.
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", uid);
        String duration;
        // Duration "0" is sent on the first report and "180" on every later one.
        if (!isFirstReportHeart) {
            isFirstReportHeart = true;
            duration = "0";
        } else {
            duration = "180";
        }
        map.put("duration", duration);
        getVerifiedDataFromServer(map, NConstants.reportGameDuration_Url, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String response) {
            }

            @Override
            public void onError(int code, String errorMessage) {
                LogUtils.e("oldHeartReport code: " + code + " errorMessage: " + errorMessage);
            }

        });
    }

    public void startHeart() {
        HeartUtils.getInstance().startAntiAddiction();
    }

    //------------------------显示认证弹框------------------------

    /**
     * 联网游戏时间限制弹框
     */
    public void showWebDialogPeriodLimit() {
        // The period and duration dialogs differ only in dataType: "interval" here, empty in
        // showWebDialogTimeLimit.
        showWebTimeDialog("interval");
    }

    /**
     * 联网游戏时长限制弹框
     */
    public void showWebDialogTimeLimit() {
        showWebTimeDialog("");
    }

    /**
     * 显示支付限制弹框接口 单笔限额,当月累计限额
     */
    public void showWebDialogPayLimit(int Age, String PayLimit) {
        showWebPayDialog(Age, PayLimit);
    }

    /**
     * 支付限制认证弹框
     */
    public void showLocalDialogPayLimit() {
        // The dialog is kept in a field so the confirm button can close it; the field is read when
        // the button is clicked, not when the view is bound.
        promptDialog = PromptCertDialog.show(activity, R.layout.pay_limit_dialog, new PromptCertDialog.BindView() {
            @Override
            public void onBind(PromptCertDialog dialog, View contentView) {
                contentView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promptDialog.doDismiss();
                    }
                });
            }
        });
    }

    /**
     * 显示游戏渠道时段限制弹框
     */
    private void showWebTimeDialog(String dataType) {
        // Opens the shared H5 page with page type "timelimit"; unlike the certification dialog, it
        // sends an empty value where gameIsForce would go.
        ViewUtils.showVerWebViewDialog(activity, NConstants.certificationWebH5Url, "",
            data.get("appKey") + "", uid, getSdkChannel(), getSubSdkChannel(), getSdkVersion(),
            "timelimit", "", dataType, "");
    }


    /**
     * 显示游戏渠道单笔累计限额弹框
     */
    private void showWebPayDialog(int Age, String PayLimitType) {
        // Age is sent as text, so 15 becomes "15"; an age never stored arrives as "-1" from
        // getSPAge.
        ViewUtils.showVerWebViewDialog(activity, NConstants.certificationWebH5Url, "",
            data.get("appKey") + "", uid, getSdkChannel(), getSubSdkChannel(), getSdkVersion(),
            "paylimit", Age + "", PayLimitType, "");

    }

    /**
     * 显示游戏渠道进行实名认证弹框
     */
    private void showWebCertificationDialog() {
        // Sends the force and identity settings from certificationStateServers along with page
        // type "authenticate".
        ViewUtils.showVerWebViewDialog(activity, NConstants.certificationWebH5Url, gameIsForce + "",
            data.get("appKey") + "", uid, getSdkChannel(), getSubSdkChannel(), getSdkVersion(),
            "authenticate", "", "", gameIdentity + "");

    }


    /**
     * 开启渠道防沉迷
     *
     * @param total 可游戏总时长
     */
    private void openChannelPrevent(int total) {
        // Single channels run the local check from zero elapsed time; for example, channel
        // "oppo_single" with total 90 starts with already 0 and total 90. Other channels start
        // AddictionUtils and, unless adult is "1", register the 21:00 online-time report.
        if (isSingleGame()) {
            registerTimeBc(singleGameState);
            CertSingleBean bean = new CertSingleBean();
            bean.setAdult(getSPHasAdult());
            bean.setAlreadyTime(0);
            bean.setTotalTime(total);
            certSingleManager.startCertSingle(bean);
        } else {
            // 不是单机游戏且不属于成年人，需要统计联网时间
            if (!"1".equals(adult)) {
                registerTimeBc(netGameState);
            }
            //开启计时
            AddictionUtils.getInstance().startAntiAddiction();
        }
    }

    /**
     * Maps payment error codes to limit dialogs, then reports PAYMENT_FAIL with "code&message";
     * for example, 1057 with message "limit" sends "1057&limit".
     */
    public void syncOrderOnError(int errorCode, String errorMsg) {
        LogUtils.e("code=" + errorCode + ",errorMessage=" + errorMsg);
        // This local mAge shadows the field and reads the stored value for the current channel and
        // uid.
        int mAge = getSPAge();
        switch (errorCode) {
            case 1056:
                //当月累计限额
                showWebDialogPayLimit(mAge, "month");
                break;
            case 1057:
                //单笔限额
                showWebDialogPayLimit(mAge, "single");
                break;
            case 1058:
                //渠道时限
                showWebDialogPayLimit(mAge, "");
                break;
            case 1059:
                //本地弹框
                showLocalDialogPayLimit();
                break;
            case OneSDKListener.PAYMENT_LIMIT:
                //渠道关闭充值,回调方法中解析
                showOneSDKPayCloseDialog(errorCode, errorMsg);
                return;
            case NetUtil.ERROR_NETWORK:
                //认证失败
                if (!UtilTool.isNetworkAvailable(activity)) {
                    // 有一些不能请求认证的游戏，游戏不走防沉迷
                    if (!isGameAddiction()) {
                        showLocalDialogPayLimit();
                    }
                }
                break;
            default:
                break;
        }
        onCallBack(OneSDKListener.PAYMENT_FAIL, errorCode + "&" + errorMsg);
    }

    //------------------------内部保存的键值对方法------------------------

    /**
     * 保存在SP里面的年龄
     */
    public void setSPAge(int age) {
        // Keys join name, channel and uid; for example, channel "oppo_single" and uid "u1" give
        // "age_oppo_single_u1", so values are kept apart per channel and per user.
        mAge = age;
        // 多渠道统一化传递值，该值视为渠道的唯一标示
        spInstance.putIntValue(spAge + "_" + getSdkChannel() + "_" + uid, age);

    }

    public int getSPAge() {
        // Returns -1 when nothing was saved for this channel and uid.
        return spInstance.getIntValue(spAge + "_" + getSdkChannel() + "_" + uid, -1);
    }

    /**
     * 保存在SP里面的是否成年
     */
    public void setSPHasAdult(int hasAdult) {
        // Also updates mHasAdult, so the field and the stored value agree.
        mHasAdult = hasAdult;
        // 多渠道统一化传递值，该值视为渠道的唯一标示
        spInstance.putIntValue(spHasAdult + "_" + getSdkChannel() + "_" + uid, hasAdult);

    }

    public int getSPHasAdult() {
        return spInstance.getIntValue(spHasAdult + "_" + getSdkChannel() + "_" + uid, -1);
    }

    /**
     * 保存在SP里面的联合登陆授权码
     */
    public void setSPUnionid(String unionid) {
        // Unlike the other setters, this leaves mUnionid unchanged; callers assign the field
        // before calling it.
        spInstance.putStringValue(spUnionid + "_" + getSdkChannel() + "_" + uid, unionid);

    }

    public String getSPUnionid() {
        // Returns an empty string when nothing was saved.
        return spInstance.getStringValue(spUnionid + "_" + getSdkChannel() + "_" + uid, "");
    }

    public void setSPTime(int time) {
        // Delegates to the single-game manager, so preventAddictionData must already have run.
        certSingleManager.saveSPTime(time);
    }


    public void setSPUid(String uid) {
        // Changing uid changes every preference key and the uid in later requests, so it should be
        // set before the certification calls.
        this.uid = uid;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * 支付BC通知弹框渠道官方支付由于违规操作,关闭
     */
    public void showOneSDKPayCloseDialog(int code, String msg) {
        String oneSdkPayCloseTitle;
        String oneSdkPayCloseButton;
        String oneSdkPayClose;
        // msg is read as JSON with titleText, buttonText and dialogText. A missing key or non-JSON
        // text resets all three to the built-in texts, including any already read.
        try {
            JSONObject jsonObject = new JSONObject(msg);
            oneSdkPayCloseTitle = jsonObject.getString("titleText");
            oneSdkPayCloseButton = jsonObject.getString("buttonText");
            oneSdkPayClose = jsonObject.getString("dialogText");
        } catch (JSONException e) {
            e.printStackTrace();
            oneSdkPayCloseTitle = "支付限制";
            oneSdkPayCloseButton = "关闭";
            oneSdkPayClose = "因当前渠道违规操作，暂停该渠道用户在游戏内的付费操作，给您带来的不便深表歉意。";
        }
        // The code and the raw msg go to the dialog together with a LoginListener for reporting
        // back.
        ViewUtils.showDialog(activity, oneSdkPayCloseTitle, oneSdkPayCloseButton, oneSdkPayClose, code, msg, new LoginListener());

    }

    /**
     * An inner class, so onLoginFail can reach the outer onCallBack.
     */
    class LoginListener implements OneSdkFunListener {

        @Override
        public void onLoginFail(int errorCode, String errorMsg) {
            onCallBack(errorCode, errorMsg);
        }
    }


    /**
     * Main-thread EventBus handler. Both subscribers in this class receive every MessageEvent and
     * act only on their own types; unknown types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddictionTimeEvent(final MessageEvent event) {
        switch (event.type) {
            case "start_net_game":
                updateOnlineTime();
                break;
            case "start_single_game":
                certSingleManager.onSingleGameHeart();
                break;
            case "heart_running":
                oldHeartReport();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJSEvent(final MessageEvent event) {
        if (event.type.equals("js_transfer")) {
            // customMsg must be a decimal age such as "16"; parseInt throws otherwise.
            int age = Integer.parseInt(event.customMsg);
            // A game with a listener is told, with code 113, that the certification page has
            // closed.
            if (isGameAddiction()) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("status", true);
                gListener.onAddictionCallBack(113, params);  //认证关闭
            }

            // For a minor, age 16 stores age 16, adult "2" and level 2. Heart channels then query
            // online time, and other channels query game state only when the open tag or
            // isAdultControlGame allows it.
            if (age < 18) {
                setSPAge(age);
                adult = transformAge(age) + "";
                setSPHasAdult(transformAge(age));
                if (isHeartGame()) {
                    getGameUserPlayTime();
                } else {
                    if (certSingleManager.getOpenTag() || isAdultControlGame()) {
                        getGameState(); //获取游戏时间状态
                    }
                }
            } else {
                // For 18 and over, level 1 is stored but adult keeps its previous value.
                setSPAge(age);
                setSPHasAdult(1); //成年
            }
        }
    }

    /**
     * 判断是否需要认证功能的游戏
     */
    private boolean isGameAddiction() {
        return gListener != null;
    }

    /**
     *
     * @return 是否为单机渠道
     */
    private boolean isSingleGame() {
        // Exact match of the channel against the list; "oppo_single" gives true.
        return Arrays.asList(SINGLE_GAME_CHANNEL).contains(getSdkChannel());
    }

    /**
     *
     * @return 联网游戏接口 false, 旧防沉迷SDK计时游戏 true, 单机 false
     */
    private boolean isHeartGame() {
        return Arrays.asList(HEART_GAME_CHANNEL).contains(getSdkChannel());
    }


    @Override
    public void onDestroy() {
        // Unregisters only when registered, so onDestroy also works before preventAddictionData;
        // the AddictionUtils timer is stopped either way.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        //关闭计时器
        AddictionUtils.getInstance().stopAntiAddiction();
    }

    /**
     * 添加广播定时记录在线时间
     */
    public void registerTimeBc(int timeState) {
        // 多次调用后只会注册一次
        if (!mReceiverTag) {
            // The first caller's state wins while registered; for example, registerTimeBc(2)
            // followed by registerTimeBc(1) keeps state 2 until the receiver is removed.
            mTimeState = timeState;
            LogUtils.d("registerTime");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            // The flag is set before registering, so any repeat call finds it true and skips
            // registration.
            mReceiverTag = true;
            activity.registerReceiver(mTimeReceiver, filter);
        }
    }

    /**
     * 注销广播定时记录在线时间
     */
    public void unRegisterTimeBc() {
        if (mReceiverTag) {
            LogUtils.d("unRegisterTime");
            mReceiverTag = false;
            // mTimeState keeps its old value until the next registerTimeBc replaces it.
            activity.unregisterReceiver(mTimeReceiver);
        }
    }

    /**
     * 年龄转换为hasAdult等级
     *
     * @param age 年龄
     * @return 1:成人 2:16-18岁 3:8-16岁 4:8岁以下 0:年龄无效
     */
    private int transformAge(int age) {
        // For example, 18 gives 1, 16 gives 2, 8 gives 3, 0 gives 4 and -1 gives 0; each boundary
        // age falls into the higher band.
        if (age >= 18) {
            return 1;
        } else if (age >= 16) {
            return 2;
        } else if (age >= 8) {
            return 3;
        } else if (age >= 0) {
            return 4;
        }
        return 0;
    }
}
