/*
 * Single-button dialog that displays a given message and closes when its confirm view is tapped.
 * onCreate inflates the layout, hides the divider, resizes the confirm view and binds the text,
 * with the dialog itself acting as the click listener.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;

import java.lang.ref.WeakReference;

public class PromptDialog extends Dialog implements View.OnClickListener {
    private TextView confirmView;
    private TextView messageView;
    private String message;
    private WeakReference<Activity> activityRef;
    private View dividerView;

    public PromptDialog(Activity activity, String message) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.message = message;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourcesId.inst().getId("layout", "pay_prompt_dialog_layout"));

        // All three views are looked up by resource name and used without null checks, so the
        // layout must define content, confirm and divider.
        messageView = (TextView) findViewById(ResourcesId.inst().getId("id", "content"));
        confirmView = (TextView) findViewById(ResourcesId.inst().getId("id", "confirm"));
        dividerView = findViewById(ResourcesId.inst().getId("id", "divider"));

        dividerView.setVisibility(View.GONE);
        // The cast requires the confirm view's parent to be a LinearLayout; dip2Px results are
        // truncated to int before being used as the size.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) confirmView.getLayoutParams();
        params.height = (int) UIUtils.dip2Px(getContext(), 38.0f);
        params.width = (int) UIUtils.dip2Px(getContext(), 140.0f);
        confirmView.setLayoutParams(params);

        messageView.setText(message);
        confirmView.setOnClickListener(this);
        // setText with an int treats it as a string resource id, so the label comes from the
        // pay_prompt_confirm resource.
        confirmView.setText(ResourcesId.inst().getId("string", "pay_prompt_confirm"));
    }
}
