/*
 * Builds a dialog with no title that cannot be cancelled, inflated from a layout; it stays open
 * until the caller's code closes it.
 */
package com.baidu.mgame.onesdk.certification;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * Local notice dialog built from a layout; the caller wires its views in BindView.onBind.
 */
public class PromptCertDialog extends Dialog {

    public interface BindView {
        void onBind(PromptCertDialog dialog, View contentView);
    }

    private PromptCertDialog(Activity activity) {
        super(activity);
    }

    public static PromptCertDialog show(Activity activity, int layoutRes, BindView bindView) {
        PromptCertDialog dialog = new PromptCertDialog(activity);
        // A window feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = activity.getLayoutInflater().inflate(layoutRes, null);
        dialog.setContentView(contentView);
        dialog.setCancelable(false);
        // Runs after the content view is set, so the caller finds the views, and before show.
        bindView.onBind(dialog, contentView);
        dialog.show();
        return dialog;
    }

    /**
     * Does nothing if the dialog is not showing, so repeated closing calls do no harm.
     */
    public void doDismiss() {
        if (isShowing()) {
            dismiss();
        }
    }
}
