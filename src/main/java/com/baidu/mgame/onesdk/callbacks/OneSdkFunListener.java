package com.baidu.mgame.onesdk.callbacks;

/**
 * Reports a code and message back from an SDK dialog.
 */
public interface OneSdkFunListener {

    /**
     * Carries only a failure code and its message.
     */
    void onLoginFail(int code, String msg);
}
