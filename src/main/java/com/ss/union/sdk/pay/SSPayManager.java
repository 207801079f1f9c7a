/*
 * Coordinates a payment flow as a process-wide singleton that init must create before getInstance
 * is used. handlePay validates the request and, after a login when there is neither a visitor
 * login nor an access token, runs UnifiedOrderTask. That task shows a cancellable loading dialog,
 * posts the order and on success opens the pay method dialog. A method with monitor type 1 or 2
 * opens PayEnvMonitorDialog, whose pass callback starts a PayOrderTask, while onDialogDismissed
 * opens PayAlertDialog, from which the user returns to method selection or cancels. The shared
 * payCallback gets one result through notifyPayResult and is then cleared, and the current
 * SSPaySession stays stored for handlePayResult until onSessionEnd clears it.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.gamecommon.util.AsyncTaskUtils;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.applog.AppLog;
import com.ss.union.sdk.pay.Session.AliPaySession;
import com.ss.union.sdk.pay.Session.DialogPaySession;
import com.ss.union.sdk.pay.Session.InvalidSessionException;
import com.ss.union.sdk.pay.Session.PayParams;
import com.ss.union.sdk.pay.Session.QuickPaySession;
import com.ss.union.sdk.pay.Session.SSPaySession;
import com.ss.union.sdk.pay.Session.UnionPaySession;
import com.ss.union.sdk.pay.Session.WeChatH5PaySession;
import com.ss.union.sdk.pay.Session.WxPaySession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SSPayManager implements PayAlertDialog.PayAlertListener, PayMethodDialog.PayMethodListener, PayEnvMonitorDialog.EnvMonitorListener {
    /**
     * Held weakly; logEvent sends nothing once the context has been collected.
     */
    protected final WeakReference<Context> contextRef;
    private UnifiedOrderTask unifiedOrderTask;
    private WeakReference<AlertDialog> loadingDialogRef;
    private WeakReference<PayMethodDialog> selectPayWindowRef;
    private WeakReference<PayEnvMonitorDialog> envMonitorRef;
    private WeakReference<PayAlertDialog> paymentWindowRef;
    private SSPaySession session;
    private List<Integer> amounts = new ArrayList<>();
    private SSPayCallback payCallback;
    private String accessToken;
    /**
     * Order task started after the monitor dialog passes; kept so onSafetyCheckCancel can cancel
     * it while it is still running.
     */
    private PayOrderTask safetyCheckTask;
    /**
     * Request data from the last monitor pass; createSession hands it to WeChatH5PaySession when
     * the parsed params carry a web URL.
     */
    private PayRequestData payRequestData;
    private String clientKey;
    private String payKey;
    private static SSPayManager instance;
    /**
     * Public mutable set, filled once by the static block when the class loads; LinkedHashSet
     * keeps insertion order.
     */
    public static final Set<String> excludedPackages = new LinkedHashSet<>();

    /**
     * Copies the client and pay keys from the config and takes the access token as it is at
     * construction; setAccessToken replaces it later.
     */
    private SSPayManager(Context context, TTGameConfig config) {
        this.amounts.add(10);
        this.amounts.add(20);
        this.amounts.add(30);
        this.amounts.add(50);
        this.amounts.add(100);
        this.amounts.add(300);

        this.contextRef = new WeakReference<>(context);

        this.clientKey = config.getClientKey_one();
        this.payKey = config.getPayKey_one();

        this.accessToken = SpipeData.instance().getAccessToken();
    }

    static {
        excludedPackages.add("com.ss.android.article.news");
        excludedPackages.add("com.ss.android.essay.joke");
    }

    /**
     * Throws instead of returning null, so init must run before any caller reaches the manager.
     */
    public static SSPayManager getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("SSPayManager is not init!");
        }
        return instance;
    }

    /**
     * Returns an empty string instead of throwing when no context is given, so result messages can
     * come out empty.
     */
    public static String getString(Context act, int resId) {
        return act != null ? act.getResources().getString(resId) : "";
    }

    /**
     * Delivers at most one result per callback: it is cleared after use, so a second notify for
     * the same payment, such as a cancel after an error, is dropped until handlePay stores a new
     * callback.
     */
    private void notifyPayResult(int code, String msg) {
        if (payCallback != null) {
            payCallback.onPayResult(code, msg);
            payCallback = null;
        }
    }

    /**
     * Only the first call creates the instance; later calls with another context or config are
     * ignored and the first keys stay.
     */
    public static void init(Context context, TTGameConfig config) {
        if (instance == null) {
            synchronized (SSPayManager.class) {
                if (instance == null) {
                    instance = new SSPayManager(context, config);
                }
            }
        }
    }

    private boolean isMonitorType(int monitorType) {
        return monitorType == 2 || monitorType == 1;
    }

    /**
     * Picks a session by way: 1 gives WeChatH5PaySession when mwebUrl is set and otherwise
     * WxPaySession; 2, 4, 6 and 5 give AliPaySession, UnionPaySession, DialogPaySession and
     * QuickPaySession only with a non-null activity. Any other way throws InvalidSessionException,
     * and a valid way other than 1 with a null activity returns null.
     */
    private SSPaySession createSession(Activity activity, String jsonString, SSPayCallback ssPayCallback) throws InvalidSessionException {
        // Cleared first, so a parse failure or an unmatched case leaves no earlier session for
        // handlePayResult to forward to.
        this.session = null;

        PayParams calibar = PayParams.parse(jsonString);
        if (calibar.way != 2 && calibar.way != 1 && calibar.way != 4 && calibar.way != 5 && calibar.way != 6) {
            throw new InvalidSessionException();
        }
        if (calibar.way == 1) {
            if (!TextUtils.isEmpty(calibar.mwebUrl)) {
                this.session = new WeChatH5PaySession(activity, calibar, ssPayCallback, this.payRequestData);
            } else {
                this.session = new WxPaySession(activity, calibar, ssPayCallback);
            }
        } else if (calibar.way == 2 && activity != null) {
            this.session = new AliPaySession(activity, calibar, ssPayCallback);
        } else if (calibar.way == 4 && activity != null) {
            this.session = new UnionPaySession(activity, calibar, ssPayCallback);
        } else if (calibar.way == 6 && activity != null) {
            this.session = new DialogPaySession(activity, calibar, ssPayCallback);
        } else if (calibar.way == 5 && activity != null) {
            this.session = new QuickPaySession(activity, calibar, ssPayCallback);
        }
        return this.session;
    }

    private void showCancelDialog(Activity activity) {
        // Resolved now so the cancel listener can report the message later without another context
        // lookup.
        final String cancelMessage = getString(contextRef.get().getApplicationContext(), ResourcesId.inst().getId("string", "pay_result_cancle"));

        AlertDialog.Builder alert = AppUtil.createAlertDialogBuilder(activity, false);
        alert.setMessage(ResourcesId.inst().getId("string", "pay_alert_content"));
        // Cancelling the loading dialog stops the order task if it is still running and reports -1
        // to the caller.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (unifiedOrderTask != null && unifiedOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
                    unifiedOrderTask.cancel(true);
                }
                logEvent("cancel_unified_order", null, 0);
                notifyPayResult(-1, cancelMessage);
            }
        });
        AlertDialog loadingDialog = alert.create();
        // Kept so showSelectPayWindow and handleResult can dismiss it and detach this listener,
        // which stops a later cancel from reporting -1 after the flow has moved on.
        loadingDialogRef = new WeakReference<>(loadingDialog);
        if (loadingDialogRef.get() != null) {
            loadingDialogRef.get().show();
        }
    }

    private void requestUnifiedOrder(final Activity activity, PayRequestData payRequestData) {
        // Replaces any earlier task reference, so the loading dialog's cancel listener only
        // reaches the latest task.
        unifiedOrderTask = new UnifiedOrderTask(activity);
        AsyncTaskUtils.executeAsyncTask(unifiedOrderTask, payRequestData);
    }

    /**
     * Does nothing when activity or data is null, which also leaves the loading dialog on screen.
     */
    private void showSelectPayWindow(Activity activity, PayRequestData requestData) {
        if (requestData != null && activity != null) {
            PayMethodDialog selectPayDialog = new PayMethodDialog(activity, requestData, this);
            selectPayWindowRef = new WeakReference<>(selectPayDialog);
            selectPayDialog.show();
            // The method dialog is shown before the loading dialog is dismissed and its cancel
            // listener removed, so no cancellation is reported afterwards.
            if (loadingDialogRef != null && loadingDialogRef.get() != null) {
                loadingDialogRef.get().dismiss();
                loadingDialogRef.get().setOnCancelListener(null);
            }
        }
    }

    private SSPaySession getSession() {
        return session;
    }

    /**
     * Package-level entry to createSession; the session it returns also becomes the one
     * handlePayResult forwards to.
     */
    SSPaySession obtainSession(Activity activity, String jsonString, SSPayCallback ssPayCallback) throws InvalidSessionException {
        return createSession(activity, jsonString, ssPayCallback);
    }

    @Override
    public void onAlertCancel(Activity act) {
        // Needs the alert still referenced and a non-null activity; otherwise no dismiss, event or
        // cancel result happens.
        if (paymentWindowRef != null && paymentWindowRef.get() != null && act != null) {
            paymentWindowRef.get().dismiss();
            logEvent("cancel_payment_window", "cancel_btn_click", 0);
            notifyPayResult(-1, getString(act.getApplication(), ResourcesId.inst().getId("string", "pay_result_cancle")));
        }
    }

    @Override
    public void onPay(Activity act, int monitorType, PayRequestData data) {
        // The method dialog closes before the type check, so with a monitor type other than 1 or 2
        // nothing further starts here.
        if (selectPayWindowRef != null && selectPayWindowRef.get() != null) {
            selectPayWindowRef.get().dismiss();
        }

        if (isMonitorType(monitorType)) {
            PayEnvMonitorDialog envMonitorDialog = new PayEnvMonitorDialog(act, monitorType, data, this);
            envMonitorRef = new WeakReference<>(envMonitorDialog);
            logEvent("safety_check_window", "window_show", 0);
            // envMonitorRef is set before show() because show() calls onSafetyCheckPass at once,
            // and that method hands envMonitorRef.get() to the new PayOrderTask.
            envMonitorDialog.show();
            return;
        }

    }

    @Override
    public void onDialogDismissed(Activity act, PayRequestData data) {
        // A new alert each time; its reference replaces the previous one, so onAlertCancel and
        // onContinue act only on the latest alert.
        PayAlertDialog payAlertDialog = new PayAlertDialog(act, SSPayManager.this, data);
        paymentWindowRef = new WeakReference<>(payAlertDialog);
        logEvent("cancel_payment_window", "window_show", 0);
        payAlertDialog.show();

    }

    /**
     * Stores the callback before validating, so each rejection below reaches it through
     * notifyPayResult. Checks run in order: missing instance gives 102, missing or invalid
     * arguments 103, a trade number too long 104, a subject too long 105. After that, an order is
     * requested if a visitor login or access token exists, and otherwise a login runs first.
     */
    public void handlePay(Activity activity, PayRequestData payRequestData, SSPayCallback captureSSPayCallback) {
        this.payCallback = captureSSPayCallback;
        Logger.d("record_response", "account handle pay, act:" + activity + " payRequestData:" + payRequestData + " ssPayCallback:" + captureSSPayCallback);
        if (instance == null) {
            notifyPayResult(102, getString(activity, ResourcesId.inst().getId("string", "pay_result_no_init")));
        } else if (activity == null || payRequestData == null || !payRequestData.isValid() || captureSSPayCallback == null) {
            logEvent("pay_fail", "frontend_error", 103);
            notifyPayResult(103, getString(activity, ResourcesId.inst().getId("string", "pay_result_param_empty")));
        } else if (payRequestData.isTradeNoTooLong()) {
            notifyPayResult(104, getString(activity, ResourcesId.inst().getId("string", "pay_result_trade_too_long")));
        } else if (payRequestData.isSubjectTooLong()) {
            logEvent("pay_fail", "frontend_error", 105);
            notifyPayResult(105, getString(activity, ResourcesId.inst().getId("string", "pay_result_subject_too_long")));
        } else if (SpipeData.instance().isVisitorLogin() || !TextUtils.isEmpty(this.accessToken)) {
            requestUnifiedOrder(activity, payRequestData);
        } else {
            logEvent("pay_fail", "frontend_error", 1);
            String authMessage = getString(activity,ResourcesId.inst().getId("string", "pay_result_auth_fail"));
            UIUtils.displayToast(this.contextRef.get(), authMessage);
            StatusCallback statusCallback = new StatusCallback() {
                @Override
                public void onSuccess(String accessToken, long expiresIn, String openId, int uidType) {
                    requestUnifiedOrder(activity, payRequestData);
                }

                @Override
                public void onException(Exception e) {
                    String loginFailMessage = contextRef.get().getResources().getString(ResourcesId.inst().getId("string", "pay_result_login_fail"));
                    UIUtils.displayToast(contextRef.get(), loginFailMessage);
                    // Calls the captured callback directly, since payCallback may have been
                    // replaced by a newer payment, whose callback then stays.
                    captureSSPayCallback.onPayResult(-2, loginFailMessage);
                    if (payCallback == captureSSPayCallback) {
                        payCallback = null;
                    }
                }
            };
            // Marks the stored login as not logged in before starting the login; on success the
            // same activity and request go to requestUnifiedOrder.
            SpipeData.instance().saveLoginStatus(this.contextRef.get(), SpipeData.instance().getOpenId(), false);
            GameSdkManager.getInstance().login(activity, statusCallback);
        }

    }


    @Override
    public void logEvent(String eventName, String eventType, int errorCode) {
        Context context = this.contextRef.get();
        if (context != null) {
            JSONObject params = new JSONObject();
            try {
                if (!TextUtils.isEmpty(eventType)) {
                    params.put("event_type_value", eventType);
                }
                if (errorCode != 0) {
                    params.put("error_code", errorCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppLog.trackEventWithParams(context, "PaySDK", eventName, params);
        }
    }

    /**
     * Same event format as logEvent, but with the given context instead of contextRef; a null
     * context sends nothing.
     */
    public void logEventForContext(Context context, String eventName, String eventType, int errorCode) {
        if (context != null) {
            JSONObject params = new JSONObject();
            try {
                if (!TextUtils.isEmpty(eventType)) {
                    params.put("event_type_value", eventType);
                }
                if (errorCode != 0) {
                    params.put("error_code", errorCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppLog.trackEventWithParams(context, "PaySDK", eventName, params);
        }
    }

    /**
     * Identity check, so an ending session clears only itself; an older session ending after
     * createSession made a new one leaves the new one in place.
     */
    public void onSessionEnd(SSPaySession ssPaySession) {
        if (ssPaySession == this.session) {
            this.session = null;
            Logger.d("PaySession", "end session");
        }
    }

    /**
     * Stores an empty string for null, so handlePay's emptiness check treats null and empty alike.
     */
    public void setAccessToken(String accessToken) {
        Log.e("paysdk", "setAccessToken");
        if (accessToken == null) {
            this.accessToken = "";
        } else {
            this.accessToken = accessToken;
        }
    }

    public String getClientKey() {
        return this.clientKey;
    }

    public String getPayKey() {
        return this.payKey;
    }

    public String getAccessToken() {
        return this.accessToken == null ? "" : this.accessToken;
    }

    /**
     * Returns true only when the intent has a pay_result extra and a current session accepted it;
     * any exception while reading or forwarding is swallowed and gives false.
     */
    public boolean handlePayResult(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent.hasExtra("pay_result")) {
            try {
                Bundle bundle = intent.getExtras();
                String resultInfo = bundle.getString("pay_result");

                SSPaySession session = SSPayManager.getInstance().getSession();
                if (session != null) {
                    session.onResult(resultInfo);
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    public void onSafetyCheckCancel(Activity activity) {
        logEvent("safety_check_canceled", null, 0);
        if (safetyCheckTask != null && safetyCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
            safetyCheckTask.cancel(true);
        }
        if (envMonitorRef != null && envMonitorRef.get() != null && activity != null) {
            envMonitorRef.get().dismiss();

            notifyPayResult(-1, getString(activity, ResourcesId.inst().getId("string", "pay_result_cancle")));
        }
    }

    @Override
    public void onSafetyCheckPass(Activity activity, int monitorType, PayRequestData requestData) {
        logEvent("safety_check_success", null, 0);
        // Stored so a session created later by createSession can use this request.
        payRequestData = requestData;

        safetyCheckTask = new PayOrderTask(activity, payCallback, envMonitorRef.get());
        // The monitor type is written into the shared request object before the task runs, so the
        // task sends it along with the order data.
        requestData.setMonitorType(monitorType);
        AsyncTaskUtils.executeAsyncTask(safetyCheckTask, requestData);
    }

    @Override
    public void onContinue(Activity act, PayRequestData data) {
        if (paymentWindowRef != null && paymentWindowRef.get() != null) {
            paymentWindowRef.get().dismiss();
        }
        logEvent("cancel_payment_window", "continue_btn_click", 0);
        showSelectPayWindow(act, data);
    }

    /**
     * Unified order request: onPreExecute shows the loading dialog on the UI thread,
     * doInBackground posts the request, and onPostExecute routes the result to an error callback
     * or the method dialog.
     */
    final class UnifiedOrderTask extends AsyncTask<PayRequestData, Integer, PayRequestData> {
        private WeakReference<Activity> activityRef;

        UnifiedOrderTask(Activity act) {
            super();
            this.activityRef = new WeakReference<>(act);
        }

        @Override
        protected PayRequestData doInBackground(PayRequestData... requestData) {
            return fetchUnifiedOrder(requestData);
        }

        /**
         * Expects exactly one request; zero or several give null, which handleResult reports as
         * 103. Invalid data gets 103, an empty response 106 and any exception 107, while a
         * response without a success message lets the server data set the error.
         */
        protected PayRequestData fetchUnifiedOrder(PayRequestData... requestDatas) {
            logEvent("call_unified_order", null, 0);
            PayRequestData data = null;
            if (requestDatas != null && requestDatas.length == 1) {
                data = requestDatas[0];
                if (!data.isValid()) {
                    logEvent("pay_fail", "unified_order_error", 103);
                    data.setErrorCode(103);
                } else {
                    JSONObject responseData = null;
                    try {
                        // user_type, login_type and access_token are added before the URL is
                        // built; the request's own fields are added afterwards, and the parameter
                        // list is sent as the POST body.
                        UrlBuilder builder = new UrlBuilder("https://pay.example/game_sdk/trade/ways");
                        builder.addParam("user_type", SpipeData.instance().getUidType());
                        builder.addParam("login_type", SpipeData.instance().getLoginType());
                        builder.addParam("access_token", getInstance().getAccessToken());

                        if (SpipeData.instance().isVisitorLogin()) {
                            builder.addParam("uid", 7);
                        }

                        String url = builder.build();

                        data.fillParams(builder);
                        String resp = NetworkUtils.executePost(url, builder.getParamList());

                        // Returns early, before the isCancelled check below; handleResult checks
                        // cancellation again on its own.
                        if (StringUtils.isEmpty(resp)) {
                            logEvent("pay_fail","unified_order_error",106);
                            data.setErrorCode(106);
                            return data;
                        } else {
                            responseData = new JSONObject(resp);
                            // Only the exact message success counts; its data is parsed as order
                            // data, and otherwise as error data whose code is then logged.
                            if ("success".equals(responseData.optString("message"))) {
                                JSONObject dataJson = responseData.optJSONObject("data");
                                data.parseOrderData(dataJson);
                            } else {
                                Logger.d("UnifiedOrderTask", "get Unified order error: " + resp);
                                data.parseErrorData(responseData.optJSONObject("data"));
                                logEvent("pay_fail", "unified_order_error", data.getErrorCode());
                            }
                        }
                    } catch (Exception ne) {
                        logEvent("pay_fail", "unified_order_time_out", 0);
                        data.setErrorCode(107);
                    }
                    // A task cancelled while the request ran returns null; AsyncTask then calls
                    // onCancelled instead of onPostExecute, so this result is not delivered.
                    if (isCancelled()) {
                        data = null;
                    }
                }
            }

            return data;
        }

        @Override
        protected void onPostExecute(PayRequestData data) {
            handleResult(data);
        }

        /**
         * A null result reports 103. Error codes 1, 103, 106 and 107 get a local message, any
         * other code keeps the message parsed from the server, and in both error cases the loading
         * dialog is closed and its listener removed. Success opens the method dialog, which closes
         * the loading dialog itself.
         */
        protected void handleResult(PayRequestData result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }
            if (result == null) {
                String emptyParamMessage = getString(this.activityRef.get(), ResourcesId.inst().getId("string", "pay_result_param_empty"));
                notifyPayResult(103, emptyParamMessage);

                if (loadingDialogRef != null && loadingDialogRef.get() != null) {
                    loadingDialogRef.get().dismiss();
                    loadingDialogRef.get().setOnCancelListener(null);
                }
            } else if (result.hasError()) {
                // Example: an empty response set 106, so the message becomes
                // pay_result_request_error and the caller receives 106 with that text.
                switch (result.getErrorCode()) {
                    case 1:
                        result.setErrorMessage(getString(this.activityRef.get(), ResourcesId.inst().getId("string", "pay_result_auth_fail")));
                        break;
                    case 103:
                        result.setErrorMessage(getString(this.activityRef.get(), ResourcesId.inst().getId("string", "pay_result_param_empty")));
                        break;
                    case 106:
                        result.setErrorMessage(getString(this.activityRef.get(), ResourcesId.inst().getId("string", "pay_result_request_error")));
                        break;
                    case 107:
                        result.setErrorMessage(getString(this.activityRef.get(), ResourcesId.inst().getId("string", "pay_result_unified_order_timeout")));
                        break;
                }
                notifyPayResult(result.getErrorCode(), result.getErrorMessage());

                if (loadingDialogRef != null && loadingDialogRef.get() != null) {
                    loadingDialogRef.get().dismiss();
                    loadingDialogRef.get().setOnCancelListener(null);
                }
            } else {
                try {
                    logEvent("select_pay_window", "window_show", 0);
                    // If the activity has been collected, showSelectPayWindow does nothing and the
                    // loading dialog stays up.
                    showSelectPayWindow(this.activityRef.get(), result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog appears before the background request starts; with no activity
            // left, no dialog and no cancel path exist for this task.
            if (this.activityRef.get() != null) {
                showCancelDialog(this.activityRef.get());
            }
        }
    }
}
