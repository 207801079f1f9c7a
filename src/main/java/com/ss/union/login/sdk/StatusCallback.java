package com.ss.union.login.sdk;

/**
 * Receives the result of a login started through loadAnnouncement or startLogin.
 */
public interface StatusCallback {
    /**
     * Called with the identifiers of the account that has logged in.
     */
    void onSuccess(String loginId, long userId, String openId, int userType);

    void onException(Exception e);
}
