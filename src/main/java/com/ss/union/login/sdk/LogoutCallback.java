package com.ss.union.login.sdk;

import com.ss.union.gamecommon.netlib.HttpException;

/**
 * Gets the outcome of BaseLoginSdk.logout, which rejects a null callback.
 */
public interface LogoutCallback {
    public abstract void onSuccess();
    public abstract void onFailure(HttpException e);
}
