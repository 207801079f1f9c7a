/*
 * LoginConfig holds the server endpoint paths the login flow requests, each built once at class
 * initialization by a helper inherited from CommonConstants. Paths under /oauth/, /partner_sdk/
 * and /quick_login/ go through so, almost every /game_sdk/ path goes through sis, and the
 * /user/mobile/ paths go through si.
 */
package com.ss.union.login.sdk;

import com.ss.union.gamecommon.util.CommonConstants;

public class LoginConfig extends CommonConstants {

    public static final String AUTHORIZE = so("/oauth/authorize/");
    public static final String AUTO_LOGIN = sis("/game_sdk/auto_login/");
    public static final String BIND_MOBILE = si("/user/mobile/bind_mobile/");
    public static final String CHANGE_PASSWORD = so("/partner_sdk/change_password/");
    public static final String GAME_CONFIG = sis("/game_sdk/config");
    public static final String GAME_ID = sis("/game_sdk/get_game_id/");
    public static final String GAME_LOGIN = sis("/game_sdk/game_login/");
    public static final String GAME_LOGOUT = sis("/game_sdk/game_logout/");
    public static final String HAS_BOUND = sis("/game_sdk/has_bound/");
    public static final String HAS_PLAYED = sis("/game_sdk/has_played/");
    public static final String HAS_VERIFIED = sis("/game_sdk/has_verified/");
    public static final String LOG = sis("/game_sdk/log/");
    /**
     * Same path as LOG but built with si instead of sis, so the two constants are distinct values.
     */
    public static final String LOG_BACKUP = si("/game_sdk/log/");
    public static final String LOG_ERROR = sis("/game_sdk/log/error");
    public static final String MESSAGES = sis("/game_sdk/messages");
    public static final String MOBILE_AUTHORIZE = so("/oauth/mobile/authorize/");
    public static final String NOTICE_INFO = sis("/game_sdk/get_notice_info/");
    public static final String QUICK_LOGIN = so("/quick_login/login/");
    public static final String QUICK_LOGIN_GET_KEY = so("/quick_login/get_key/");
    public static final String REFRESH_CAPTCHA = so("/oauth/refresh_captcha/");
    public static final String REGISTER_V2 = so("/partner_sdk/register/v2/");
    public static final String RESET_PASSWORD = so("/partner_sdk/reset_password/");
    public static final String SEND_CODE = so("/oauth/send_code/");
    public static final String SMS_AUTHORIZE = so("/oauth/sms/authorize/");
    public static final String UNBIND_MOBILE = si("/user/mobile/unbind_mobile/");
    public static final String VERIFY = sis("/game_sdk/verify/");
    public static final String VISITOR_LOGIN = sis("/game_sdk/visitor_login/");
    public static final String ACCESS_TOKEN = sis("/game_sdk/access_token/");
}
