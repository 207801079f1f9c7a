/*
 * Holds the SDK's endpoint URLs as mutable statics, most built by joining SERVER_HOST to a path
 * suffix, plus fixed JSON and web key names. Static initializers run once, in textual order, so
 * the derived URLs start out with the initial SERVER_HOST. refreshHost reassigns SERVER_HOST and
 * rebuilds the derived URLs, so callers should read the fields at the time of each request. A
 * String copied out earlier keeps the old host. When the new host equals OLD_SERVER_HOST, a second
 * group of endpoints is left on whatever host it had before.
 */
package com.baidu.mgame.onesdk.net;

import com.baidu.mgame.onesdk.utils.LogUtils;

/**
 * 网络连接协议所需要的参数
 *
 */
public class NConstants {

    public static boolean DEBUG = false;

    /**
     * 服务器地址
     */
    public static String SERVER_HOST = "https://onesdk.u.gamesvc.example/onesdk/";
    /**
     * An absolute address that is not built from SERVER_HOST, so refreshHost never changes it.
     */
    public static String CRASH_URL = "http://mlog.bi.gamesvc.example";

    /**
     * MTA等数据统计接口
     */
    public static String POINT_URL = "http://state.gamesvc.example/bilog?ac=%s&data=%s";
    /**
     * Like POINT_URL above, this is absolute and not rebuilt by refreshHost. POINT_URL holds two
     * %s slots that String.format fills in order: ac first, then data.
     */
    public static String POINT_GAME_URL = "http://state.gamesvc.example/alonedudailog";
    /**
     * JSON key names; these are final and do not depend on the host.
     */
    public static final String JSON_ERROR_CODE = "errno";

    public static final String JSON_ERROR_MSG = "errmsg";

    public static final String JSON_APPID = "appid";

    public static final String JSON_APPKEY = "appkey";

    public static final String JSON_IMEI = "imei";

    public static final String JSON_ORDERID = "orderid";

    public static final String JSON_EXT = "ext";

    public static final String JSON_SERVERID = "cpsid";

    /**
     * Fixed key strings under the WEB_ prefix; as finals they cannot be reassigned at runtime.
     */
    public static final String WEB_OPEN = "authenticate";

    public static final String WEB_PAY_LIMIT = "paylimit";

    public static final String WEB_PAY_TYPE_MONTH = "month";

    public static final String WEB_PAY_TYPE_SINGLE = "single";

    public static final String WEB_TIME_LIMIT = "timelimit";

    public static final String WEB_TIME_LIMIT_TYPE = "interval";

    /**
     * This and every later derived URL must stay declared below SERVER_HOST, since a static
     * initializer cannot read a field declared after it by simple name.
     */
    public static String sessionVerification_url = SERVER_HOST + "loginProxy";

    /**
     * 生成onesdk订单号的接口
     */
    public static String getOrderId_Url = SERVER_HOST + "genOnesdkOrderId";

    /**
     * vivo发货配置
     */
    public static String sendOrderForVivo_Url = SERVER_HOST + "notifyVivo";

    /**
     * 金立发货配置
     */
    public static String sendOrderForAmigo_Url = SERVER_HOST + "notifyGionee";
    /**
     * 魅族发货配置
     */
    public static String sendOrderForFlyme_Url = SERVER_HOST + "notifyMeizu";

    /**
     * 获取渠道私钥
     * */
    public static String getPrivateKey_Url = SERVER_HOST + "proxy/channelMsg";

    /**
     * 上报pps支付结果的接口
     */
    public static String sendPaymentSuccess_Url = SERVER_HOST + "proxy/payProxy/pps";

    /**
     * 上报腾讯支付结果的接口
     */
    public static String notifyPaymentForTencent_Url = SERVER_HOST + "proxy/payProxy/tencent";

    /**
     * 当乐访问配置
     */
    public static String sendOrderForDownjoy_Url = SERVER_HOST + "downjoyOrderSign";

    /**
     * UC访问的url
     */
    public static String sendOrderForUc_Url = SERVER_HOST + "ucSign";

    /**
     * nubia订单sign
     */
    public static String sendOrderForNubia_Url = SERVER_HOST + "nubiaSign";

    /**
     * 必试订单转CP订单接口
     */
    public static String sendOrderForBs_Url = SERVER_HOST + "bsOrder";


    /***
     *   CP单机充值支付回调接口
     * */
    public static String notifyPaymentForCommon_single_Url = SERVER_HOST + "proxy/payProxy/recordSingleOrder";


    /**
     * 快看订单转CP订单接口
     */
    public static String sendOrderForKuaikan_Url = SERVER_HOST + "kuaikanOrder";

    /**
     * 三星订单转CP订单接口
     */
    public static String sendOrderForSamsung_Url = SERVER_HOST + "samsungOrder";

    /***
     *   华为支付回调接口
     * */
    public static String notifyPaymentForHuaWei_Url = SERVER_HOST + "proxy/payProxy/iap";

    //检查更新接口
    public static String checkVersion = SERVER_HOST + "checkVersion";

    /**
     * vivo单机游戏订单
     */
    public static String sendOrderForVivo_Single_Url = SERVER_HOST + "vivoOrder";
    /**
     * 金立单机游戏订单
     */
    public static String sendOrderForAmigo_Single_Url = SERVER_HOST + "amigoOrder";

    /**
     * B站订单sign
     */
    public static String getOrderSign_Url = SERVER_HOST + "biliOrderSign";

    /**
     * 创建三星订单sign
     */
    public static String getParamSign_Url = SERVER_HOST + "samsungSign";

    /**
     * 美图订单sign
     */
    public static String sendOrderForMeitu_Url = SERVER_HOST + "meituSign";

    /**
     * 今日头条订单sign
     */
    public static String sendOrderForTT_Url = SERVER_HOST + "ttSign";

    /**
     * 查询隐私保护是否开启的url
     */
    public static String checkPrivacyProtection_url = SERVER_HOST + "checkPrivacyProtection";

    /**
     * 获取联想支付订单接口
     */
    public static String getLenovoOrder_Url = SERVER_HOST + "lenovoOrder";

    /**
     * 谷歌支付交互
     * */
    public static String sendGoogleOrder = SERVER_HOST + "proxy/payProxy/google";

    /**
     * 查询sdk弹窗内容
     */
    public static String initPopConfig = SERVER_HOST + "pop/initPopConfig";

    /**
     * 网游发货签名接口
     */
    public static String getSignForYXFan_Url = SERVER_HOST + "yxFanSign";

    /***
     * 生成x7订单接口
     * */
    public static String getX7syOrderSign_Url = SERVER_HOST + "x7syOrderSign";

    /**
     * 添加订阅信息接口
     * */
    public static String genUserPubSubInfo = SERVER_HOST + "subscription/genUserPubSubInfo";


    /***
     * 网易云游戏添加订单sign
     */
    public static String sendOrderForMusic163_Url = SERVER_HOST + "music163OrderSign";

    /**
     * 登录弹窗 登录前展示url接口
     */
	public static String getShowH5BeforeLogin_Url = SERVER_HOST + "pop/showH5BeforeWindow";

    /**
     * 登录弹窗 登录后展示url接口
     */
    public static String getShowH5AfterLogin_Url = SERVER_HOST + "pop/showH5AfterWindow";

    /**
     * 获取游戏推荐活动信息接口
     */
    public static String getShowH5ForCP_Url = SERVER_HOST + "pop/getGameRecommend";
	
	/**
     * 查询sdk日志&开关配置接口
     */
    public static String getQuerySdkLogConfig_Url = SERVER_HOST + "querySdkLogConfig";
	
	/**
     * sdk日志上报接口
     */
    public static String getRecordSdkLog_Url = SERVER_HOST + "recordSdkLog";
    
    /**
     * 老域名
     * */
    public static String OLD_SERVER_HOST = "http://sdk.one.gamesvc.example/onesdk/";

    /**
     * 实名制主页
     * */
    public static String certificationWebH5Url = "http://passport.u.gamesvc.example/a/toCertificationPage";

    //实名制后端接口
    public static String getCertificationState_Url = SERVER_HOST + "getCertificationState";
    /**
     * These certification endpoints, like the CERTIFICATION-based, pop/, Google, subscription,
     * yxFan and x7sy URLs, are rebuilt by refreshHost only when the new host differs from
     * OLD_SERVER_HOST.
     */
    public static String getIdentityInfo_Url = SERVER_HOST + "getIdentityInfo";
    public static String getGameState_Url = SERVER_HOST + "getGameState";
    public static String reportGameDuration_Url = SERVER_HOST + "reportGameDuration";

    /**
     * 实名认证接口
     * */
    public static String CERTIFICATION = "certification/";
    /**
     * Built as host + "certification/" + name; with the default host this gives
     * ".../onesdk/certification/verifiedIsOpen". refreshHost reads CERTIFICATION's current value.
     */
    public static String GET_VERIFIEDISOPEN = SERVER_HOST + CERTIFICATION + "verifiedIsOpen";
    public static String GET_CERTIFICATIONINFO = SERVER_HOST + CERTIFICATION + "getCertificationInfo";
    public static String GET_ONLINE_TIME = SERVER_HOST + CERTIFICATION + "getOnlineTime";
    public static String ONLINE_TIME = SERVER_HOST + CERTIFICATION + "onlineTime";

    /**
     * 切换服务器域名并刷新各接口地址，老域名时实名制、弹窗等接口保持不变
     * */
    public static void refreshHost(String url){
        SERVER_HOST = url;
        // These are rebuilt on every call, whatever the url. A URL added to the field list must
        // also be added here, or it keeps the startup host.
        getOrderId_Url = SERVER_HOST + "genOnesdkOrderId";
        sessionVerification_url = SERVER_HOST + "loginProxy";
        sendOrderForVivo_Url = SERVER_HOST + "notifyVivo";
        sendOrderForAmigo_Url = SERVER_HOST + "notifyGionee";
        sendOrderForFlyme_Url = SERVER_HOST + "notifyMeizu";
        getPrivateKey_Url = SERVER_HOST + "proxy/channelMsg";
        sendPaymentSuccess_Url = SERVER_HOST + "proxy/payProxy/pps";
        notifyPaymentForTencent_Url = SERVER_HOST + "proxy/payProxy/tencent";
        sendOrderForDownjoy_Url = SERVER_HOST + "downjoyOrderSign";
        sendOrderForUc_Url = SERVER_HOST + "ucSign";
        sendOrderForNubia_Url = SERVER_HOST + "nubiaSign";
        sendOrderForBs_Url = SERVER_HOST + "bsOrder";
        sendOrderForKuaikan_Url = SERVER_HOST + "kuaikanOrder";
        sendOrderForSamsung_Url = SERVER_HOST + "samsungOrder";
        checkVersion = SERVER_HOST + "checkVersion";
        sendOrderForVivo_Single_Url = SERVER_HOST + "vivoOrder";
        sendOrderForAmigo_Single_Url = SERVER_HOST + "amigoOrder";
        notifyPaymentForCommon_single_Url = SERVER_HOST + "proxy/payProxy/recordSingleOrder";
        notifyPaymentForHuaWei_Url = SERVER_HOST + "proxy/payProxy/iap";
        getOrderSign_Url = SERVER_HOST + "biliOrderSign";
        getParamSign_Url = SERVER_HOST + "samsungSign";
        sendOrderForMeitu_Url = SERVER_HOST + "meituSign";
        checkPrivacyProtection_url = SERVER_HOST + "checkPrivacyProtection";
        getLenovoOrder_Url = SERVER_HOST + "lenovoOrder";
        sendOrderForTT_Url = SERVER_HOST + "ttSign";
        sendOrderForMusic163_Url = SERVER_HOST + "music163OrderSign";

        // Exact string equality, so the old host with a different scheme or without the slash
        // counts as new. When it is equal, the block is skipped. For example, switching from the
        // default host to OLD_SERVER_HOST moves the order URLs but leaves the certification and
        // pop URLs on the default host.
        if (!NConstants.OLD_SERVER_HOST.equals(url)){
            getCertificationState_Url = SERVER_HOST + "getCertificationState";
            getIdentityInfo_Url = SERVER_HOST + "getIdentityInfo";
            getGameState_Url = SERVER_HOST + "getGameState";
            reportGameDuration_Url = SERVER_HOST + "reportGameDuration";
            // The Google payment URL is in the conditional group, unlike the other payProxy URLs
            // above, which always switch.
            sendGoogleOrder = SERVER_HOST + "proxy/payProxy/google";
            GET_VERIFIEDISOPEN = SERVER_HOST + CERTIFICATION + "verifiedIsOpen";
            GET_CERTIFICATIONINFO = SERVER_HOST + CERTIFICATION + "getCertificationInfo";
            GET_ONLINE_TIME = SERVER_HOST + CERTIFICATION + "getOnlineTime";
            ONLINE_TIME = SERVER_HOST + CERTIFICATION + "onlineTime";
            initPopConfig = SERVER_HOST + "pop/initPopConfig";
            getShowH5BeforeLogin_Url = SERVER_HOST + "pop/showH5BeforeWindow";
            getShowH5AfterLogin_Url = SERVER_HOST + "pop/showH5AfterWindow";
			getShowH5ForCP_Url = SERVER_HOST + "pop/getGameRecommend";
            getQuerySdkLogConfig_Url = SERVER_HOST + "querySdkLogConfig";
            getRecordSdkLog_Url = SERVER_HOST + "recordSdkLog";
            genUserPubSubInfo = SERVER_HOST + "subscription/genUserPubSubInfo";

            // These two sign URLs also switch only when the host is not the old one.
            getSignForYXFan_Url = SERVER_HOST + "yxFanSign";
            getX7syOrderSign_Url = SERVER_HOST + "x7syOrderSign";
        }
        // Logged at error level whichever branch ran; the url is not validated.
        LogUtils.e("refresh success");

    }
}
