package com.ss.union.login.sdk.app;

/**
 * Receives the voucher string to show.
 */
public interface onVouchersResultListener {

public void onVouchersShow(String voucher);
}
