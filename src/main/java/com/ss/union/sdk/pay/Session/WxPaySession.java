/*
 * Runs a WeChat payment by exchanging Messenger messages with a bound service named
 * com.ss.android.newmedia.pay.WXPayService. The constructor binds that service when
 * ToolUtils.isWxSupport reports support. If doPay runs before the connection arrives, it sets
 * bindRequested so that onServiceConnected calls doPay later. A request goes out as message what
 * 0, and the reply comes back through the WeakHandler into handleMsg as what 1. That path calls
 * finishPay, which reports the result, acknowledges it with a what 2 message and unbinds.
 * serviceMessenger is shared state: the connection callbacks set and clear it, and the send error
 * paths clear it too.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Pair;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.sdk.common.applog.AppLog;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WxPaySession extends BasePaySession implements WeakHandler.IHandler {
    private Messenger serviceMessenger = null;
    /**
     * WeakHandler routes incoming messages to handleMsg. replyMessenger wraps this handler, so
     * every message the service replies to lands there.
     */
    private final Handler handler = new WeakHandler(this);
    private final Messenger replyMessenger = new Messenger(handler);
    /**
     * Changed only from false to true in doPay and never reset here. It marks that a payment was
     * asked for before the service connected.
     */
    private final AtomicBoolean bindRequested = new AtomicBoolean(false);

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceMessenger = new Messenger(iBinder);
            // Connecting alone does not start a payment. It starts only when doPay already ran
            // while serviceMessenger was still null.
            if (bindRequested.get()) {
                try {
                    doPay();
                } catch (InvalidSessionException e) {
                    // A failed deferred doPay cannot throw back to a caller, so the session is
                    // ended with SSPayManager instead.
                    SSPayManager.getInstance().onSessionEnd(WxPaySession.this);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Once this is null, later doPay calls take the branch that waits for
            // onServiceConnected rather than sending.
            serviceMessenger = null;
        }
    };

    /**
     * The weak reference keeps the session from holding the Activity alive, so get() can return
     * null once the Activity is gone.
     */
    private WeakReference<Activity> activityRef;

    public WxPaySession(Activity activity, PayParams params, SSPayCallback callback) {
        super(params, callback);
        activityRef = new WeakReference<>(activity);
        // first says whether the service is available. second is the package that bindWxService
        // uses as the component's package.
        Pair<Boolean, String> isWxSupport = ToolUtils.isWxSupport(activity, SSPayManager.excludedPackages, "com.ss.android.newmedia.pay.WXPayService");
        if (isWxSupport.first) {
            bindWxService(isWxSupport.second);
        }
    }

    /**
     * A non-empty result goes to onResult. An empty or null result ends the session with no result
     * at all. Only the handleMsg path passes sendResultReceived as true, to acknowledge the
     * service's reply. Unbinding always comes last, so the acknowledgement is sent while the
     * binding still exists.
     */
    private void finishPay(String result, boolean sendResultReceived) {
        if (!TextUtils.isEmpty(result)) {
            onResult(result);
        } else {
            SSPayManager.getInstance().onSessionEnd(this);
        }
        if (sendResultReceived) {
            sendPayResult();
        }
        //解绑微信服务
        unbindWxService();
    }

    private void bindWxService(String resolvePackage) {
        // When the Activity is gone or no package resolved, nothing is bound and serviceMessenger
        // stays null.
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        if (TextUtils.isEmpty(resolvePackage)) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(resolvePackage, "com.ss.android.newmedia.pay.WXPayService"));
        activityRef.get().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindWxService() {
        // serviceMessenger is non-null only after onServiceConnected, so this check skips
        // unbinding a service that never connected.
        if (serviceMessenger != null && activityRef.get() != null) {
            activityRef.get().unbindService(serviceConnection);
        }

    }

    private void sendPayResult() {
        if (serviceMessenger == null) {
            return;
        }

        try {
            // what 2 carries only the prepay id back to the service as an acknowledgement of the
            // what 1 reply.
            Message msgToWXService = Message.obtain(null, 2);
            msgToWXService.replyTo = replyMessenger;

            Bundle data = new Bundle();
            data.putString("prepayid", payParams.prepayId);

            Logger.d("WXPaySession", "sendResultReceived prePayId = " + payParams.prepayId);

            msgToWXService.obj = data;
            serviceMessenger.send(msgToWXService);
        } catch (Exception e) {
            // A failed acknowledgement drops the binding and is otherwise ignored, because the
            // result was already handled in finishPay.
            if (serviceMessenger != null) {
                try {
                    unbindWxService();
                    serviceMessenger = null;
                } catch (Exception inner) {
                    // do nothing
                }
            }
        }
    }

    @Override
    protected void doPay() throws InvalidSessionException {
        if (serviceMessenger != null) {
            try {
                // "-1" is non-empty, so finishPay reports it through onResult instead of silently
                // ending the session.
                if (TextUtils.isEmpty(payParams.prepayId) || TextUtils.isEmpty(payParams.rawJson)) {
                    finishPay("-1", false);
                    return;
                }
                //向WXPayService发送预支付信息和支付请求
                Message msgToWXService = Message.obtain(null, 0);
                msgToWXService.replyTo = replyMessenger;
                // The what 0 request holds "prepayid" and "request", which is rawJson passed
                // through StringUtils.encryptWithXor. It can also hold "taskintent".
                Bundle bundle = new Bundle();
                bundle.putString("prepayid", payParams.prepayId);
                bundle.putString("request", StringUtils.encryptWithXor(payParams.rawJson));
                try {
                    // The recent-task lookup is optional: any exception here is swallowed and the
                    // request is sent without "taskintent".
                    ActivityManager mActivityManager = (ActivityManager) activityRef.get().getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RecentTaskInfo> recentTasks = mActivityManager.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

                    ActivityManager.RecentTaskInfo lastTask = null;
                    //取最近的一个任务
                    if (recentTasks != null && recentTasks.size() > 0) {
                        lastTask = recentTasks.get(0);

                    }
                    //把该任务的baseIntent一并传给微信服务
                    if (lastTask != null && lastTask.baseIntent != null) {
                        // URI_INTENT_SCHEME turns the task's base Intent into a string, so it fits
                        // in the Bundle.
                        bundle.putString("taskintent", lastTask.baseIntent.toUri(Intent.URI_INTENT_SCHEME));

                    }
                } catch (Exception e) {
                    //do nothing
                }
                Logger.d("WXPaySession", "prePayId = " + payParams.prepayId);
                msgToWXService.obj = bundle;
                serviceMessenger.send(msgToWXService);
            } catch (Exception e) {
                // After a send failure the binding is dropped and InvalidSessionException carries
                // the error_pay string resource id. A deferred call in onServiceConnected then
                // ends the session.
                if (serviceMessenger != null) {
                    try {
                        unbindWxService();
                        serviceMessenger = null;
                    } catch (Exception inner) {
                        // do nothing
                    }
                }

                throw new InvalidSessionException(ResourcesId.inst().getId("string", "error_pay"));
            }
        } else {
            // This branch does not bind again. If the service is available it only sets the flag
            // and relies on the constructor's pending bind. Otherwise it finishes with "-1".
            Pair<Boolean, String> isWxSupport = ToolUtils.isWxSupport(activityRef.get(), SSPayManager.excludedPackages, "com.ss.android.newmedia.pay.WXPayService");
            if (isWxSupport.first) {
                bindRequested.compareAndSet(false, true);
            } else {
                finishPay("-1", false);
            }
        }
    }

    @Override
    protected void handleResult(String result, SSPayCallback callback) {
        // "0" maps to code 0 and is tracked as a success. "-2" maps to -1. Any other string,
        // including the "-1" from doPay, maps to -2.
        if ("0".equals(result)) {
            callback.onPayResult(0, result);
            AppLog.trackPay(activityRef.get(), "pay_success", "weixin_pay_success", payWay);
        } else if ("-2".equals(result)) {
            callback.onPayResult(-1, result);
        } else {
            callback.onPayResult(-2, result);
        }
    }

    @Override
    public void handleMsg(Message msg) {
        try {
            // Only what 1 is handled, and a reply with an empty "prepayid" is ignored. The
            // Throwable catch also absorbs a ClassCastException when obj is not a Bundle.
            switch (msg.what) {
                case 1:
                    Bundle data = (Bundle) msg.obj;
                    String prePayId = data.getString("prepayid");
                    String result = data.getString("result");
                    if (!TextUtils.isEmpty(prePayId)) {
                        Logger.d("WXPaySession", "prePayId = " + prePayId + " notify result = " + result);
                        finishPay(result, true);
                    }
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
