/*
 * Starts a WeChat H5 payment by opening WXH5PayActivity on the order's mweb URL with a referer and
 * the order number, then maps the returned status to callback codes. The activity result comes
 * back through ActivityResultHelper and is forwarded to the SDK manager under request code 15.
 * handleResult treats "0" as success, "-2" as cancel and anything else as failure.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.union.game.sdk.ActivityResultHelper;
import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.common.applog.AppLog;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;
import com.ss.union.sdk.pay.WXH5PayActivity;

import java.lang.ref.WeakReference;

/**
 * 微信H5网站支付
 */

public class WeChatH5PaySession extends BasePaySession {

    private WeakReference<Activity> activityRef;
    /**
     * Used only to pass its out-trade number to the pay activity; a null value just leaves that
     * extra out.
     */
    private PayRequestData payRequestData;

    public WeChatH5PaySession(Activity activity, PayParams payParams, SSPayCallback callback, PayRequestData payRequestData) {
        super(payParams, callback);
        activityRef = new WeakReference<>(activity);
        this.payRequestData = payRequestData;
    }

    @Override
    protected void doPay() {
        String weChatPayUrl = payParams.mwebUrl;
        final Activity activity = activityRef.get();
        // With no activity nothing is launched.
        if (activity != null) {
            Intent intent = new Intent(activity, WXH5PayActivity.class);

            //refer不以http或www.开头时自动添加前缀，否则使用默认referer
            String mReferer = payParams.referer;
            if (TextUtils.isEmpty(mReferer) || mReferer.startsWith("http") || mReferer.startsWith("www.")) {
                mReferer = "http://www.app.example";
            } else {
                mReferer = "http://www." + mReferer;
            }
            intent.putExtra("referer", mReferer);

            if (payRequestData != null) {
                //传递下单号
                intent.putExtra("out_trade_no", payRequestData.getOutTradeNo());
            }

            intent.setData(Uri.parse(weChatPayUrl));
            // Request code 15 must match the code used in onActivityResult below, so the
            // result is routed back through the SDK.
            intent.putExtra("requestCode", 15);
            new ActivityResultHelper(activity).requestActivityResult(intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    GameSdkManager.getInstance().onActivityResult(15, resultCode, data);
                }
            });
        }
    }

    @Override
    protected void handleResult(String resultStatus, SSPayCallback callback) {
        // Success also refreshes vouchers and tracks the payment with payWay; cancel maps to -1,
        // and any other status, null included, maps to -2 with an error event.
        if ("0".equals(resultStatus)) {
            //支付成功
            SpipeData.instance().queryVouchers();
            callback.onPayResult(0, resultStatus);
            AppLog.trackPay(activityRef.get(), "pay_success", "weixin_pay_success", payWay);//支付成功上报
        } else if ("-2".equals(resultStatus)) {
            SSPayManager.getInstance().logEventForContext(activityRef.get(), "pay_fail", "payment_canceled", -1);//用户取消
            callback.onPayResult(-1, resultStatus);
        } else {
            callback.onPayResult(-2, resultStatus);
            SSPayManager.getInstance().logEventForContext(activityRef.get(), "pay_fail", "weixin_payment_error", -2);//微信支付失败
        }
    }

}
