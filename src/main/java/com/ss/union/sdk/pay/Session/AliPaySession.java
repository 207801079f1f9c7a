/*
 * Runs an Alipay payment and turns its outcome into callback codes 0 for success, -1 for cancel
 * and -2 for anything else. doPay calls the SDK's blocking payV2 on a new thread and posts the
 * result map, or an empty string on failure, to a handler on the main looper. The handler extracts
 * the result status and calls onResult, which runs handleResult and ends the session on the UI
 * thread.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.common.applog.AppLog;
import com.ss.union.sdk.pay.PayResult;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 支付宝支付
 */

public class AliPaySession extends BasePaySession {

    private WeakReference<Activity> activityRef;

    /**
     * Bound to the main looper, so onResult and the callback run on the UI thread whichever thread
     * sent the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // 支付异常时发送的是空字符串而不是结果Map
            if (msg.obj instanceof String) {
                // An empty status falls into the -2 branch of handleResult.
                onResult("");
                return;
            }
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            // get return value of alipay sdk pay. 获取支付宝sdk值
            String resultStatus = payResult.getResultStatus();
            onResult(resultStatus);
        }
    };

    public AliPaySession(Activity activity, PayParams payParams, SSPayCallback callback) {
        super(payParams, callback);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void doPay() {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // Without an activity the SDK cannot be called, so failure is posted at once as an
                // empty status.
                if (activityRef.get() == null) {
                    SSPayManager.getInstance().logEventForContext(activityRef.get(), "pay_fail", "zfb_payment_error", 1);//activity为null
                    Message.obtain(handler, 0, "").sendToTarget();
                    return;
                }
                try {
                    // build PayTask ，调用支付宝需要activity
                    PayTask alipay = new PayTask(activityRef.get());
                    // payV2 blocks until the Alipay flow returns, which is why this runs on its
                    // own thread.
                    Map<String, String> result = alipay.payV2(payParams.url, true);

                    if (Logger.debug()) {
                        Logger.d("AliPay", "result = " + result);
                    }

                    // An empty result is only logged here; it is still posted and handled like any
                    // other result.
                    if (result == null || result.size() == 0) {
                        SSPayManager.getInstance().logEventForContext(activityRef.get(), "pay_fail", "zfb_payment_error", 2);//获取支付宝支付结果为空
                    }
                    Message msg = Message.obtain(handler, 0, result);
                    msg.sendToTarget();
                } catch (Exception e) {
                    // Any SDK exception is reported the same way as a missing activity, as an
                    // empty status.
                    Message msg = Message.obtain(handler, 0, "");
                    msg.sendToTarget();
                }
            }
        };

        // start to pay, 支付宝支付放到子线程
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    protected void handleResult(String resultStatus, SSPayCallback callback) {
        // Defaults to -2 for an empty status and for any status other than 6001 or 9000; for
        // example "4000" gives -2 and logs error 5.
        int errCode = -2;
        if (!TextUtils.isEmpty(resultStatus)) {
            if ("6001".equals(resultStatus)) {
                errCode = -1;
                //用户中途取消
                SSPayManager.getInstance().logEventForContext(activityRef.get(), "pay_fail", "payment_canceled", -1);//用户中途取消
            }else if ("9000".equals(resultStatus)) {
                // 判断resultStatus 为9000则代表支付成功
                errCode = 0;
                //判断app支付成功，
                SpipeData.instance().queryVouchers();
                // payWay is the value given to pay(), stored by BasePaySession before doPay ran.
                AppLog.trackPay(activityRef.get(), "pay_success", "zfb_pay_success", payWay);//支付成功上报
            } else {
                SSPayManager.getInstance().logEventForContext(activityRef.get(), "pay_fail", "zfb_payment_error", 5);//支付回调失败
            }
        }else{
            //resultStatus为null
            SSPayManager.getInstance().logEventForContext(activityRef.get(), "pay_fail", "zfb_payment_error", 5);//支付回调失败，resultStatus : null
        }

        // The raw Alipay status is passed on as the message, empty string included.
        callback.onPayResult(errCode, resultStatus);
    }
}
