package com.baidu.mgame.onesdk;

/**
 * Build settings of this game's OneSDK: analytics key, version and channel (given to
 * BaseApplication), OneSDK server host, and the keys of the bundled game SDK.
 */
public class Config {

    public static String mtaAppKey = "YOUR_MTA_APP_KEY";

    /**
     * Format is "<prefix>_<version>". getSdkVersion returns the part after the first "_", so
     * "10527542_1.6.0" gives "1.6.0".
     */
    public static String customVersion = "10527542_1.6.0";

    public static String channelName = "baidu_13744";

    public static String hostUrl = "https://onesdk.u.gamesvc.example/onesdk/";

    /**
     * Sent as uapi_key at login and as gameKey with orders. It also opens log uploads and
     * certification state.
     */
    public static String clientIdToutiao = "TT_CLIENT_ID_PLACEHOLDER";

    public static String payKeyToutiao = "TT_PAY_KEY_PLACEHOLDER";

    public static String clientIdDouyin = "DOUYIN_CLIENT_KEY_PLACEHOLDER";
}
