/*
 * Shows a two-button alert whose title, content and button texts all come from fixed string
 * resources. A tap on the cancel button or a dialog cancel calls onAlertCancel. A tap on the
 * continue button calls onContinue with the PayRequestData given to the constructor. Neither
 * button dismisses the dialog itself.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;

import java.lang.ref.WeakReference;

public class PayAlertDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private TextView titleText;
    private TextView contentText;
    private TextView cancelButton;
    private TextView continueButton;
    private WeakReference<Activity> activityRef;
    private PayAlertListener listener;
    private PayRequestData payRequestData;

    public PayAlertDialog(final Activity activity, PayAlertListener listener, PayRequestData payRequestData) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.payRequestData = payRequestData;
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This fires for a cancel, for example from the back key, because outside touches are
        // disabled.
        if (null != this.listener && this.activityRef.get() != null) {
            this.listener.onAlertCancel(this.activityRef.get());
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by id, and the dialog stays shown after either tap.
        if (v.getId() == this.cancelButton.getId()) {
            if (null != this.listener && this.activityRef.get() != null) {
                this.listener.onAlertCancel(this.activityRef.get());
            }
        } else if (v.getId() == this.continueButton.getId()) {
            if (null != this.listener && this.activityRef.get() != null) {
                this.listener.onContinue(this.activityRef.get(), this.payRequestData);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener no layout is set and the view fields remain null.
        if (this.listener == null) {
            return;
        }
        this.setContentView(ResourcesId.inst().getId("layout", "pay_alert_dialog_layout"));
        this.titleText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "title"));
        this.contentText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "content"));
        this.cancelButton = (TextView)this.findViewById(ResourcesId.inst().getId("id", "button_cancle"));
        this.continueButton = (TextView)this.findViewById(ResourcesId.inst().getId("id", "button_continue"));
        this.titleText.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_title"));
        this.contentText.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_content"));
        this.cancelButton.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_cancle"));
        this.cancelButton.setOnClickListener(this);
        this.continueButton.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_continue"));
        this.continueButton.setOnClickListener(this);
        this.setOnCancelListener(this);
    }

    public interface PayAlertListener {
        void onAlertCancel(final Activity activity);

        void onContinue(final Activity activity, PayRequestData payRequestData);
    }
}
