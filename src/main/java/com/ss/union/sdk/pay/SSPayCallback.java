package com.ss.union.sdk.pay;

/**
 * Result of one payment. Codes: 0 paid, -1 cancelled, -2 failed, 2 ID verification refused,
 * 102-110 local errors, any other value is the server's error code.
 */
public interface SSPayCallback {
    /**
     * msg may be empty: QuickPaySession sends an empty status with -2.
     */
    void onPayResult(int code, String msg);
}
