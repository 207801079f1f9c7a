package com.baidu.mgame.onesdk.callbacks;

/**
 * Result of a OneSDK server request: onResponse carries the response content, onError the error
 * code and message.
 */
public interface OneSdkHttpListener {

    /**
     * msg is the response content: login JSON, or the order id for orders.
     */
    void onResponse(int code, String msg);

    void onError(int code, String msg);
}
