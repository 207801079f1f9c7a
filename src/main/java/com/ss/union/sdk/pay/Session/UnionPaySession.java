/*
 * Validates UnionPay parameters and maps UnionPay result strings to callback codes. doPay throws
 * PaySessionException with the error_param resource when the activity is gone or tn or mode is
 * empty, and pay() then ends the session. handleResult sends 0 for "success", -1 for "cancel" and
 * -2 for anything else, null included.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.text.TextUtils;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

/**
 * 银联支付
 */
public class UnionPaySession extends BasePaySession {

    private WeakReference<Activity> activityRef;

    public UnionPaySession(Activity activity, PayParams payParams, SSPayCallback callback) {
        super(payParams, callback);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void doPay() throws PaySessionException {
        if (activityRef.get() == null || TextUtils.isEmpty(payParams.tn) || TextUtils.isEmpty(payParams.mode)) {
            throw new PaySessionException(ResourcesId.inst().getId("string", "error_param"));
        }
    }

    @Override
    protected void handleResult(String resultStatus, SSPayCallback callback) {
        // 支付结果
        if ("success".equals(resultStatus)) {
            callback.onPayResult(0, resultStatus);
        } else if ("cancel".equals(resultStatus)) {
            callback.onPayResult(-1, resultStatus);
        } else {
            callback.onPayResult(-2, resultStatus);
        }
    }

}
