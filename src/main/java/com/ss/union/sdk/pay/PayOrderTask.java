/*
 * Creates a payment order on a worker thread and, back on the UI thread, either reports an error
 * code to the caller or hands the returned pay info to a payment session. doInBackground delegates
 * to createOrder, which posts the request fields and login details and writes an error code or the
 * parsed response into the same PayRequestData. onPostExecute delegates to handleResult. The
 * activity, callback and environment-check dialog are held only weakly, so any of them may be gone
 * when the result arrives. totalFee is written in createOrder and read in startPayment, so the two
 * must run in that order.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.AsyncTask;

import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.Session.InvalidSessionException;
import com.ss.union.sdk.pay.Session.PaySessionException;
import com.ss.union.sdk.pay.Session.SSPaySession;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Takes exactly one PayRequestData and returns it, or null, as the result; no progress is
 * published.
 */
public class PayOrderTask extends AsyncTask<PayRequestData, Void, PayRequestData> {

    private WeakReference<Activity> activityRef;
    private WeakReference<SSPayCallback> callbackRef;
    private WeakReference<PayEnvMonitorDialog> dialogRef;

    /**
     * Copied from the request in createOrder on the worker thread and passed to session.pay in
     * startPayment on the UI thread; stays 0 when createOrder rejects its input.
     */
    private int totalFee;

    PayOrderTask(Activity activity, SSPayCallback callback, PayEnvMonitorDialog envDialog) {
        activityRef = new WeakReference<>(activity);
        callbackRef = new WeakReference<>(callback);
        dialogRef = new WeakReference<>(envDialog);
    }

    /**
     * Runs on the UI thread after an order succeeds. A missing activity ends it silently, a null
     * payInfo shows the error_param toast, and a cancelled task stops before any session is
     * created.
     */
    private void startPayment(String payInfo) {
        Activity activity = null;
        if (activityRef != null && activityRef.get() != null) {
            activity = activityRef.get();
        }
        if (activity == null) {
            return;
        }

        if (payInfo == null) {
            UIUtils.displayToast(activityRef.get(), ResourcesId.inst().getId("string", "error_param"));
            return;
        }
        if (isCancelled()) {
            return;
        }
        try {
            SSPayManager.getInstance().logEvent("call_payment_sdk", null, 0);
            // obtainSession may return null; then nothing is paid and this method reports nothing
            // to the callback.
            SSPaySession session = SSPayManager.getInstance().obtainSession(activity, payInfo, callbackRef.get());
            if (session != null) {
                SSPayManager.getInstance().logEvent("payment_session", null, 0);
                session.pay(totalFee);
            }
        } catch (InvalidSessionException e) {
            // 不支持该支付方式
            SSPayManager.getInstance().logEvent("pay_fail", "not_supported_payment_method", 0);
        } catch (PaySessionException ex) {
            // Only a positive resource id produces a toast; otherwise the failure is only visible
            // through the session having ended.
            if (ex.getErrorResId() > 0) {
                UIUtils.displayToast(activityRef.get(), ex.getErrorResId());
            }
        }
    }

    /**
     * Accepts only a single non-null element. Anything else logs 103 and returns null, which
     * handleResult reports as missing parameters. Otherwise the same object is returned carrying
     * either an error code or the parsed response.
     */
    protected PayRequestData createOrder(PayRequestData... data) {
        PayRequestData payRequestData = null;
        if (data != null && data.length == 1 && data[0] != null) {
            SSPayManager.getInstance().logEvent("call_create_order", null, 0);
            payRequestData = data[0];
            // Captured before validation, so it is set even when the request turns out invalid.
            totalFee = payRequestData.getTotalFee();

            //创建订单
            payRequestData.setErrorCode(0);//重置为0
            payRequestData.setErrorMessage("");
            // Invalid input never reaches the network; handleResult maps 103 to the param-empty
            // message.
            if (!payRequestData.isValid()) {
                SSPayManager.getInstance().logEvent("pay_fail", "create_order_error", 103);
                payRequestData.setErrorCode(103);
                return payRequestData;
            }

            try {
                String createOrderUrl = "https://api.example/game_sdk/trade/direct_pay";
                UrlBuilder urlBuilder = new UrlBuilder(createOrderUrl);
                // Request fields go in first, then the Douyin client key and the login details
                // from the shared login state.
                payRequestData.fillParams(urlBuilder);
                urlBuilder.addParam("client_key_douyin", GameSdkManager.getInstance().getClientKeyDouYin());

                urlBuilder.addParam("login_type", SpipeData.instance().getLoginType());
                // Visitor logins send a different user_type value from other logins.
                urlBuilder.addParam("user_type", SpipeData.instance().isVisitorLogin() ? "14" : "12");
                // With no coupon selected, the number 0 is sent in place of a coupon number.
                urlBuilder.addParam("coupon_no", payRequestData.getCurrentUsedCoupon() != null ?
                        payRequestData.getCurrentUsedCoupon().getCouponNo() : 0);

                // Blocking POST, so this must stay in doInBackground on the worker thread.
                String response = NetworkUtils.executePost(urlBuilder.getUrl(), urlBuilder.getParamList());
                // An empty reply becomes 109, which handleResult turns into the request-error
                // message.
                if (StringUtils.isEmpty(response)) {
                    SSPayManager.getInstance().logEvent("pay_fail", "create_order_error", 108);
                    payRequestData.setErrorCode(109);//创建订单未返回结果
                } else {
                    JSONObject resultJson = new JSONObject(response);
                    String message = resultJson.optString("message");
                    // Any message other than exactly "success" counts as failure; if a data object
                    // is present it supplies the server's own code and message.
                    if (!"success".equals(message)) {
                        Logger.d("payRequestData", "get create order error: " + response);
                        JSONObject jsonData = resultJson.optJSONObject("data");
                        if (jsonData == null) {
                            SSPayManager.getInstance().logEvent("pay_fail", "create_order_error", 108);
                            payRequestData.setErrorCode(108);//未取到Data表示创建订单返回错误。
                        } else {
                            payRequestData.parseErrorData(jsonData);
                            //透传错误信息订单创建的错误码
                            SSPayManager.getInstance().logEvent("pay_fail", "create_order_error", payRequestData.getErrorCode());
                        }
                    } else {
                        // On success the whole response text, not just its data object, goes to
                        // parseResponse.
                        payRequestData.parseResponse(response);
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a network failure or a non-JSON body, becomes 110, which
                // handleResult shows as the order-creation timeout message.
                Logger.e("GameSdk", "result exception", e);
                SSPayManager.getInstance().logEvent("create_order_time_out", null, 0);
                payRequestData.setErrorCode(110);
            }
        }else {
            SSPayManager.getInstance().logEvent("pay_fail", "create_order_error", 103);
            return payRequestData;
        }

        return payRequestData;
    }

    /**
     * Runs on the UI thread and does nothing once the task is cancelled. A null result reports
     * 103. An error result gets a local message for known codes and goes to the callback.
     * Otherwise payment starts. In every non-cancelled branch the environment-check dialog is
     * dismissed if it still exists.
     */
    protected void handleResult(PayRequestData payRequestData) {
        super.onPostExecute(payRequestData);
        if (!isCancelled()) {
            // A null result comes only from createOrder rejecting its input.
            if (payRequestData == null) {//无请求参数
                if (callbackRef != null && callbackRef.get() != null) {
                    // callbackRef is never null after construction, but get() is null once the
                    // callback is collected; then there is no one to report to.
                    callbackRef.get().onPayResult(103, SSPayManager
                            .getString(activityRef.get(),
                                    ResourcesId.inst().getId("string", "pay_result_param_empty")));
                }
                if (dialogRef != null && dialogRef.get() != null) {
                    //取消环境监测提示
                    dialogRef.get().dismiss();
                }
            } else {
                if (payRequestData.hasError()) {
                    // Only 1, 103, 108, 109 and 110 get a local message. Any other code keeps the
                    // message that parseErrorData supplied.
                    switch (payRequestData.getErrorCode()) {
                        case 1:
                            //未登录
                            payRequestData.setErrorMessage(SSPayManager.getString(activityRef.get(), ResourcesId.inst().getId("string", "pay_result_auth_fail")));
                            break;
                        case 103:
                            payRequestData.setErrorMessage(SSPayManager.getString(activityRef.get(), ResourcesId.inst().getId("string", "pay_result_param_empty")));
                            break;
                        case 108:
                            payRequestData.setErrorMessage("data数据为空");
                            break;
                        case 109:
                            payRequestData.setErrorMessage(SSPayManager.getString(activityRef.get(), ResourcesId.inst().getId("string", "pay_result_request_error")));
                            break;
                        case 110:
                            payRequestData.setErrorMessage(SSPayManager.getString(activityRef.get(), ResourcesId.inst().getId("string", "pay_result_create_order_time")));
                            break;
                        default:
                            break;
                    }

                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onPayResult(payRequestData.getErrorCode(),
                                payRequestData.getErrorMessage());
                    }
                    //取消环境监测提示
                    if (dialogRef != null && dialogRef.get() != null) {
                        //取消环境监测提示
                        dialogRef.get().dismiss();
                    }
                } else {
                    startPayment(payRequestData.getPayInfo());
                    // Dismissed only after startPayment returns, so the dialog stays up while the
                    // session is created and started.
                    if (dialogRef != null && dialogRef.get() != null) {
                        //取消环境监测提示
                        dialogRef.get().dismiss();
                    }
                }
            }
        }
    }

    /**
     * Worker-thread half: only the order request runs here.
     */
    @Override
    protected PayRequestData doInBackground(PayRequestData[] payRequestData) {
        return createOrder(payRequestData);
    }

    /**
     * UI-thread half: the callback, toasts and dialog are touched only from here.
     */
    @Override
    protected void onPostExecute(PayRequestData payRequestData) {
        handleResult(payRequestData);
    }

}
