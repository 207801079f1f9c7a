/*
 * Dialog that stands between choosing a pay method and placing the order, holding the monitor type
 * and request data and reporting back through EnvMonitorListener. Showing it calls
 * onSafetyCheckPass with those values at once. Cancelling it calls onSafetyCheckCancel, but only
 * after onCreate has installed the cancel listener.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.gamecommon.util.ResourcesId;

import java.lang.ref.WeakReference;

public class PayEnvMonitorDialog extends Dialog {
    /**
     * Held weakly so the dialog does not keep the activity reachable; each listener call is
     * skipped once the activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    private int monitorType;
    private PayRequestData requestData;
    private EnvMonitorListener listener;

    public interface EnvMonitorListener {

        void onSafetyCheckPass(Activity act, int monitorType, PayRequestData data);

        void onSafetyCheckCancel(Activity act);
    }

    PayEnvMonitorDialog(Activity act, int monitorType, PayRequestData data, EnvMonitorListener listener) {
        super(act, ResourcesId.inst().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(act);
        this.monitorType = monitorType;
        this.requestData = data;
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PayEnvMonitorDialog", "onCreate");
        // Only types 1 and 2 get a layout and a cancel listener; any other type, or empty monitor
        // data, leaves the dialog with no content and no cancel callback.
        if (monitorType != 2 && monitorType != 1) {
            return;
        }
        if (TextUtils.isEmpty(requestData.getEnvMonitorData())) {
            return;
        }

        setContentView(ResourcesId.inst().getId("layout", "pay_env_monitor_layout"));

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null && activityRef.get() != null) {
                    listener.onSafetyCheckCancel(activityRef.get());
                }
            }
        });
    }

    @Override
    public void show() {
        // Reports a pass as soon as the window appears, before any user input, so the listener's
        // order request starts during show().
        super.show();

        if (listener != null && activityRef.get() != null) {
            listener.onSafetyCheckPass(activityRef.get(), this.monitorType, this.requestData);
        }
    }
}
