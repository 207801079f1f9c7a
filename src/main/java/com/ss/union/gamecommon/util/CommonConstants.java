/*
 * Holds the SDK's shared constants: service host names and the http or https URL prefixes built
 * from them, Bundle and HTTP header keys, message and error codes, orientation and swipe modes.
 * The protected helpers prepend one fixed prefix to a path. They are the only code here, and each
 * returns a plain string concatenation with no checks. Several hosts appear in both an http and an
 * https prefix, and the helper name says which one is used.
 */
package com.ss.union.gamecommon.util;

public class CommonConstants {

    private static final String API_HOST_API_SNSSDK = "api1.gamehost.example";
    private static final String API_HOST_I_SNSSDK = "api2.gamehost.example";
    private static final String API_HOST_OPEN_FEED = "feed.gamehost.example";
    private static final String API_HOST_OPEN_SNSSDK = "auth.gamehost.example";
    private static final String API_HOST_SRV_SNSSDK = "srv.gamehost.example";
    /**
     * Each prefix is the scheme joined directly to the host with no trailing slash. A path passed
     * to a helper therefore has to supply its own leading separator.
     */
    public static final String API_URL_PREFIX_API = "http://" + API_HOST_API_SNSSDK;
    public static final String API_URL_PREFIX_I = "http://" + API_HOST_I_SNSSDK;
    private static final String API_URL_PREFIX_O = "http://" + API_HOST_OPEN_SNSSDK;
    public static final String API_URL_PREFIX_OF = "http://" + API_HOST_OPEN_FEED;
    public static final String API_URL_PREFIX_SI = "https://" + API_HOST_I_SNSSDK;
    public static final String API_URL_PREFIX_SIS = "https://" + "api3.gamehost.example";
    private static final String API_URL_PREFIX_SO = "https://" + API_HOST_OPEN_SNSSDK;
    private static final String API_URL_PREFIX_SRV = "http://" + API_HOST_SRV_SNSSDK;
    /**
     * 120000 ms is two minutes.
     */
    public static final long BLOCK_WV_NETWORK_DELAY_MILLIS = 120000;
    /**
     * The key name is used as spelled. Code that reads or writes this Bundle entry must use the
     * same constant so the spellings match.
     */
    public static final String BUNDEL_USE_SWIPE = "use_swipe";
    public static final String BUNDLE_REFERER = "referer";
    public static final String BUNDLE_SHOW_TOOLBAR = "show_toolbar";
    public static final String BUNDLE_SWIPE_MODE = "swipe_mode";
    public static final String BUNDLE_USE_ANIM = "use_anim";
    public static final boolean DEBUG_TEST = false;
    public static final String HTTP_H_REFERER = "Referer";
    public static final String HTTP_H_USER_AGENT = "User-Agent";
    public static final String KEY_DATA = "data";
    public static final String KEY_MESSAGE = "message";
    public static final String MIME_APK = "application/vnd.android.package-archive";
    /**
     * Message codes and operation error codes share one integer space. The transport and response
     * codes run from 10 to 21, and the API and authorization codes start at 10001.
     */
    public static final int MSG_BLOCK_WEBVIEW_NETWORK = 10011;
    public static final int MSG_ERROR = 11;
    public static final int MSG_GET_SETTING_ERROR = 10013;
    public static final int MSG_GET_SETTING_OK = 10012;
    public static final int MSG_OK = 10;
    public static final int OP_ERROR_API_ERROR = 17;
    public static final int OP_ERROR_CODE_EXPIRED = 10007;
    public static final int OP_ERROR_CONNECT_TIMEOUT = 13;
    public static final int OP_ERROR_ILLEGAL_CONFIG = 10003;
    public static final int OP_ERROR_ILLEGAL_REDIRECT = 10006;
    public static final int OP_ERROR_ILLEGAL_SCOPE = 10004;
    public static final int OP_ERROR_INVALID_TOKEN = 10008;
    public static final int OP_ERROR_LACK_PARAMS = 10005;
    public static final int OP_ERROR_NETWORK_ERROR = 15;
    public static final int OP_ERROR_NETWORK_TIMEOUT = 14;
    public static final int OP_ERROR_NO_CONNECTION = 12;
    public static final int OP_ERROR_PARAMS = 10002;
    public static final int OP_ERROR_RESPONSE_LENGTH_ZERO = 20;
    public static final int OP_ERROR_SERVER_ERROR = 16;
    public static final int OP_ERROR_SERVICE_UNAVAILABLE = 19;
    public static final int OP_ERROR_SSL = 21;
    public static final int OP_ERROR_SYSTEM = 10001;
    public static final int OP_ERROR_TICKET_EXPIRED = 10009;
    public static final int OP_ERROR_UNKNOWN = 18;
    /**
     * AUTO and DEFAULT are both 0, so a receiver cannot tell them apart.
     */
    public static final int ORIENTATION_AUTO = 0;
    public static final int ORIENTATION_DEFAULT = 0;
    public static final int ORIENTATION_LANDSCAPE = 2;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final String SCHEME_LOCALSDK = "localsdk";
    public static final String SCHEME_SNSSDK = "snssdk";
    public static final String SCHEME_SSLOCAL = "sslocal";
    public static final int SDK_VERSION = 346;
    public static final String SOHU_SCHEMA_PREFIX = "sohunews://pr/news";
    public static final String STATUS_SUCCESS = "success";
    /**
     * The swipe modes are NONE 0, LEFT 1 and RIGHT 2. BUNDLE_SWIPE_MODE carries one of these
     * values.
     */
    public static final int SWIPE_MODE_LEFT = 1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final String WEIXIN_PKG_NAME = "com.tencent.mm";

    /**
     * The path is appended unchanged. For example, api("/x") returns API_URL_PREFIX_API followed
     * by "/x". An empty path yields the bare prefix.
     */
    protected static String api(String path) {
        return API_URL_PREFIX_API + path;
    }

    protected static String i(String path) {
        return API_URL_PREFIX_I + path;
    }

    protected static String o(String path) {
        return API_URL_PREFIX_O + path;
    }

    protected static String si(String path) {
        return API_URL_PREFIX_SI + path;
    }

    protected static String sis(String path) {
        return API_URL_PREFIX_SIS + path;
    }

    /**
     * so and o use the same host and differ only in scheme, https versus http. The same holds for
     * si and i.
     */
    protected static String so(String path) {
        return API_URL_PREFIX_SO + path;
    }

    protected static String srv(String path) {
        return API_URL_PREFIX_SRV + path;
    }

    /**
     * Unlike the other helpers, this one builds its base from a plain-http host held in a local
     * variable, not from a class constant.
     */
    protected static String sts(String path) {
        String STS_BASE_HOST = "http://10.8.123.25:9001";
        return STS_BASE_HOST + path;
    }
}
