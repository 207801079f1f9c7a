package com.ss.union.gamecommon.netlib;

/**
 * Result of an asynchronous ApiClient request; called on the HTTP client's thread.
 */
public interface ResponseCallback {
    void onSuccess(String body);

    void onFailure(HttpException e);
}
