/*
 * Shows a generic two-button confirmation dialog whose content text and button labels are set
 * through chained setters before the dialog is shown, because onCreate reads them only once. A tap
 * on the cancel button or a dialog cancel calls onDialogCancel, and a tap on the continue button
 * calls onContinue with a null request. Neither button dismisses the dialog itself.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;

import java.lang.ref.WeakReference;

public class ConfirmDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private WeakReference<Activity> activityRef;
    private ConfirmDialog.ConfirmDialogListener listener;
    private String titleText;
    private String contentText;
    private String cancelLabel;
    private String continueLabel;
    private TextView cancelButton;
    private TextView continueButton;

    /**
     * The activity is kept weakly and outside touches are ignored, which matches the other payment
     * dialogs.
     */
    public ConfirmDialog(final Activity activity, ConfirmDialog.ConfirmDialogListener listener) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Returns this for chaining, and because the value is read only in onCreate, calling it after
     * the first show does not change the view.
     */
    public ConfirmDialog setContent(String content) {
        this.contentText = content;
        return this;
    }

    public ConfirmDialog setCancelLabel(String label) {
        this.cancelLabel = label;
        return this;
    }

    public ConfirmDialog setContinueLabel(String label) {
        this.continueLabel = label;
        return this;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (null != this.listener && this.activityRef.get() != null) {
            this.listener.onDialogCancel(this.activityRef.get());
        }
    }

    /**
     * Buttons are matched by view id, and the dialog stays shown after either tap until something
     * else dismisses it.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == this.cancelButton.getId()) {
            if (null != this.listener && this.activityRef.get() != null) {
                this.listener.onDialogCancel(this.activityRef.get());
            }
        } else if (v.getId() == this.continueButton.getId()) {
            if (null != this.listener && this.activityRef.get() != null) {
                // No request is passed because this dialog holds none.
                this.listener.onContinue(this.activityRef.get(), null);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener the layout is never set, so the button fields stay null.
        if (this.listener == null) {
            return;
        }
        this.setContentView(ResourcesId.inst().getId("layout", "common_dialog_layout"));
        TextView titleText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "title"));
        TextView contentText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "content"));
        this.cancelButton = (TextView)this.findViewById(ResourcesId.inst().getId("id", "button_cancle"));
        this.continueButton = (TextView)this.findViewById(ResourcesId.inst().getId("id", "button_continue"));
        // The title view is shown only for a non-empty title and is otherwise removed from the
        // layout with GONE.
        if (!TextUtils.isEmpty(this.titleText)) {
            titleText.setText(this.titleText);
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // Empty content or labels leave the layout's default text in place.
        if (!TextUtils.isEmpty(this.contentText)) {
            contentText.setText(this.contentText);
        }
        if (!TextUtils.isEmpty(cancelLabel)) {
            this.cancelButton.setText(this.cancelLabel);
        }
        if (!TextUtils.isEmpty(continueLabel)) {
            this.continueButton.setText(this.continueLabel);
        }
        this.cancelButton.setOnClickListener(this);
        this.continueButton.setOnClickListener(this);
        this.setOnCancelListener(this);
    }

    public interface ConfirmDialogListener {
        void onDialogCancel(final Activity activity);

        void onContinue(final Activity activity, PayRequestData payRequestData);
    }
}
