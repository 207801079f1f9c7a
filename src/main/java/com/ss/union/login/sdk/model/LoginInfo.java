/*
 * Turns a login response JSON object into a LoginInfo, copying each field with a default when the
 * key is missing. It converts the relative "expires_in" seconds into an absolute expiry in
 * milliseconds. refreshToken and scope are private, so outside code cannot read them as fields the
 * way it can the others.
 */
package com.ss.union.login.sdk.model;

import org.json.JSONObject;

public class LoginInfo {
    public String accessToken;           // 用户登录成功后的令牌（access token）
    private String refreshToken;         // 用户登录成功后的刷新令牌
    public long userId;                   // 用户id
    public String openId;                // 用户openId
    public long expireTime;              // 令牌过期时间
    public int userType;                 // 用户类型
    public int hasVerified;              // 实名认证情况
    public int needVerify;               // 是否需要实名认证
    public String nickname;              // 用户昵称
    public String avatar;                // 用户头像地址
    private String scope;                // 权限列表
    public String loginId;               //登录标识
    public int authLevel;               //实名等级
    public String mobile;                //手机号
    public String gameId;                //游戏id
    public String playerId;               //角色id

    /**
     * Never throws for missing keys: absent strings become "" and absent numbers become 0. A
     * numeric string such as "42" under "user_id" is still read as 42.
     */
    public static LoginInfo parseLoginInfo(JSONObject json) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.accessToken = json.optString("access_token", "");
        loginInfo.userId = json.optLong("user_id");
        loginInfo.openId = json.optString("open_id");
        long expiresIn = json.optLong("expires_in");
        // The expiry is measured from the moment of parsing, so an expires_in of 7200 gives now +
        // 7,200,000 ms. A missing expires_in gives 0, so expireTime equals the parse time.
        loginInfo.expireTime = System.currentTimeMillis() + expiresIn * 1000L;
        loginInfo.userType = json.optInt("user_type");
        loginInfo.hasVerified = json.optInt("has_verified");
        loginInfo.needVerify = json.optInt("need_verify");
        loginInfo.nickname = json.optString("nickname", "");
        loginInfo.avatar = json.optString("avatar", "");
        loginInfo.scope = json.optString("scope", "");
        loginInfo.refreshToken = json.optString("refresh_token", "");
        loginInfo.loginId = json.optString("login_id", "");
        loginInfo.gameId = json.optString("game_id");
        loginInfo.playerId = json.optString("player_id");
        loginInfo.mobile = json.optString("mobile");
        return loginInfo;
    }
}
