/*
 * Shows the order's result text in a prompt dialog over the activity instead of calling a payment
 * provider. doPay does nothing when the activity is gone, and handleResult reports nothing to the
 * callback.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;

import com.ss.union.sdk.pay.PromptDialog;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

/**
 * 对话框支付
 */

public class DialogPaySession extends BasePaySession {

    private WeakReference<Activity> activityRef;
    private WeakReference<PromptDialog> dialogRef;

    public DialogPaySession(Activity activity, PayParams payParams, SSPayCallback callback) {
        super(payParams, callback);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void doPay() {
        if (activityRef.get() != null) {
            PromptDialog dialog = new PromptDialog(activityRef.get(), payParams.result);
            dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }

    @Override
    protected void handleResult(String resultStatus, SSPayCallback callback) {
    }

}
