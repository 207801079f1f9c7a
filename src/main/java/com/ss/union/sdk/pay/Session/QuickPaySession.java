/*
 * Quick pay session that never reaches a provider: doPay reports an empty status through onResult
 * at once, and handleResult logs a pay_fail event and answers with -2, the failed code.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;

import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;

/**
 * 快捷支付 (way 5). No quick pay provider is bundled, so the payment ends unpaid.
 */
public class QuickPaySession extends BasePaySession {

    /**
     * Held weakly so the session does not keep the activity alive; it may read as null when the
     * event is logged.
     */
    private WeakReference<Activity> activityRef;

    public QuickPaySession(Activity activity, PayParams payParams, SSPayCallback callback) {
        super(payParams, callback);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void doPay() {
        onResult("");
    }

    @Override
    protected void handleResult(String resultStatus, SSPayCallback callback) {
        SSPayManager.getInstance().logEventForContext(activityRef.get(), "pay_fail", "quick_payment_error", -2);
        callback.onPayResult(-2, resultStatus);
    }
}
