/*
 * Extends the base payment dialog with a row of payment-method items and a confirm button. The
 * constructor builds a sorted list of usable pay ways from the request, with a fallback, and picks
 * the starting choice from the user's saved pay way. After the base onCreate, onCreate adds one
 * item view per pay way and copies the base currency label and price into the confirm area.
 * Confirm saves the chosen way, then calls onPay and logEvent on the PayMethodListener. Coupon
 * picks re-run applyCoupon and copy the new price into the confirm area.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayMethodDialog extends BasePayDialog {
    private LinearLayout confirmLayout;
    TextView confirmPriceText;
    private LayoutInflater inflater;
    /**
     * Each item view sits at the same index as its type in payWays, and selectedIndex points into
     * both lists.
     */
    private List<View> payItemViews;
    private List<Integer> payWays;
    private int selectedIndex;
    /**
     * This starts as the saved preference, is corrected to a listed way, and is updated again on
     * confirm.
     */
    private int selectedPayWay;

    PayMethodDialog(final Activity activity, PayRequestData payRequestData, PayMethodListener listener) {
        super(activity, payRequestData, listener);
        // activityRef was just set by the super constructor, so get() returns the passed activity
        // here.
        this.inflater = LayoutInflater.from(this.activityRef.get().getApplicationContext());
        this.payWays = new ArrayList<>();
        selectedPayWay = SpipeData.instance().getUserPayWay();
        try {
            if (this.payRequestData != null) {
                List<Integer> payTypes = this.payRequestData.getPayTypes();
                if (!payTypes.isEmpty()) {
                    for (int i = 0; i < payTypes.size(); i++) {
                        int type = payTypes.get(i);
                        // Only types 1 and 2 are kept, and type 1 also needs canPayWithWechat to
                        // pass.
                        if ((type == 2 || type == 1)) {
                            if (type == 1 && !canPayWithWechat(activity, payRequestData)) {
                                continue;
                            }
                            this.payWays.add(type);
                        }
                    }
                }
                // If nothing usable was found, type 2 is listed, plus type 1 when canPayWithWechat
                // allows it.
                if (this.payWays.isEmpty()) {
                    this.payWays.add(2);
                    if (canPayWithWechat(activity, payRequestData)){
                        this.payWays.add(1);
                    }
                }
                // Sorting gives a fixed order whatever the request's order, so [2, 1] becomes [1,
                // 2].
                Collections.sort(this.payWays);
                // For example, a saved way of 2 in [1, 2] gives index 1, while a saved way that is
                // not listed gives -1 and falls back to index 0.
                selectedIndex = payWays.indexOf(selectedPayWay);
                if(selectedIndex < 0){
                    selectedIndex = 0;
                    selectedPayWay = payWays.get(0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the index and the check icons change here; selectedPayWay is resolved from the index
     * when the user confirms.
     */
    private void selectPayWay(View selectedView) {
        for (int i = 0; i < payItemViews.size(); i++) {
            View payItemView = payItemViews.get(i);
            View selectIcon = payItemView.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_item_select"));
            if (selectedView == payItemView) {
                this.selectedIndex = i;
                selectIcon.setVisibility(View.VISIBLE);
            } else {
                selectIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void bindPayWayItem(View itemView, int payWayType) {

        final ImageView selectIcon =
            (ImageView)itemView.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_item_select"));
        ImageView itemIcon =
            (ImageView)itemView.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_item_image"));
        final TextView itemText =
            (TextView)itemView.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_item_text"));
        // The initial check mark follows selectedPayWay, which the constructor has forced to a
        // listed way.
        if (this.selectedPayWay == payWayType) {
            selectIcon.setVisibility(View.VISIBLE);
        } else {
            selectIcon.setVisibility(View.INVISIBLE);
        }
        switch (payWayType) {
            case 1:
                itemIcon.setImageResource(ResourcesId.inst().getId("drawable", "tt_icon_wechatpay"));
                itemText.setText(ResourcesId.inst().getId("string", "pay_dialog_item_wechat"));
                break;
            case 2:
                itemIcon.setImageResource(ResourcesId.inst().getId("drawable", "tt_icon_alipay"));
                itemText.setText(ResourcesId.inst().getId("string", "pay_dialog_item_alipay"));
                break;
            case 4:
                itemIcon.setImageResource(ResourcesId.inst().getId("drawable", "tt_icon_unionpay"));
                itemText.setText(ResourcesId.inst().getId("string", "pay_dialog_item_union"));
                break;
            default:
                break;
        }
    }

    /**
     * Requires both that the package is installed and that the request's wechat pay status is
     * non-zero.
     */
    private boolean canPayWithWechat(Activity activity, PayRequestData payRequestData) {
        return ToolUtils.isInstalledApp(activity, "com.tencent.mm") && payRequestData.getWechatPayStatus() != 0;
    }

    @Override
    protected int getLayoutId() {
        return ResourcesId.inst().getId("layout", "pay_dialog_layout");
    }

    @Override
    public void onItemSelected(int position) {
        super.onItemSelected(position);
        // The position indexes the same coupons list, and after applyCoupon the confirm area
        // copies the new price text.
        if (!this.payRequestData.coupons.isEmpty()) {
            applyCoupon(this.payRequestData.coupons.get(position));
            if (confirmPriceText != null && priceText != null) {
                this.confirmPriceText.setText(this.priceText.getText());
            }
        }
    }

    @Override
    protected int getTitleId() {
        return ResourcesId.inst().getId("string", "pay_dialog_title");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constructor always allocates payWays before its try block, so this branch runs
        // whenever onCreate does.
        if (this.payWays != null) {
            this.payItemViews = new ArrayList<>();
            LinearLayout payContainer =
                (LinearLayout)this.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_container"));
            for (int i = 0; i < this.payWays.size(); i++) {
                int payWay = this.payWays.get(i);
                // The item is inflated with no parent, and its layout params are supplied by
                // addView below.
                View itemView = this.inflater.inflate(ResourcesId.inst().getId("layout", "tt_pay_dialog_item_layout"),
                    null);
                itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        selectPayWay(view);
                    }
                });
                this.payItemViews.add(itemView);
                LinearLayout.LayoutParams params;
                // The first row gets a 28dp left margin and the rest get 30dp.
                if (i == 0) {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    params.leftMargin = (int)UIUtils.dip2Px(this.getContext(), 28.0F);
                } else {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    params.leftMargin = (int)UIUtils.dip2Px(this.getContext(), 30.0F);
                }
                payContainer.addView(itemView, params);
                // Binding happens after the item is added, and the case 4 branch in bindPayWayItem
                // sets only the union icon and text.
                this.bindPayWayItem(itemView, payWay);
            }
            this.confirmLayout = (LinearLayout)this.findViewById(ResourcesId.inst().getId("id", "tt_pay_confirm"));
            TextView confirmCurrencyText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_confirm_currency"));
            // The label and price are copied as text at creation; later coupon changes update the
            // price through onItemSelected.
            confirmCurrencyText.setText(this.confirmCurrencyText.getText());
            this.confirmPriceText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_confirm_price"));
            this.confirmPriceText.setText(this.priceText.getText());
            this.confirmLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The way is resolved from the current index only at confirm time and then
                    // saved, so it becomes the default the next time the dialog opens.
                    selectedPayWay = payWays.get(selectedIndex);
                    SpipeData.instance().saveUserPayWay(selectedPayWay);
                    String logEventName = null;
                    // Pay types other than 1 and 2 leave the event name null.
                    if(selectedPayWay == 2) {
                        logEventName = "confirm_zhifubao_pay_btn_click";
                    }else if(selectedPayWay == 1) {
                        logEventName = "confirm_weixin_pay_btn_click";
                    }
                    // The constructor takes a PayMethodListener, and the instanceof check guards
                    // the downcast of the inherited field.
                    if(listener instanceof PayMethodListener && activityRef.get() != null){
                        ((PayMethodListener)listener).onPay(activityRef.get(), selectedPayWay, payRequestData);
                        ((PayMethodListener)listener).logEvent("select_pay_window", logEventName, 0);
                    }
                }
            });
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The inflater is released on detach because it is used only while onCreate builds the
        // items.
        inflater = null;
    }

    public interface PayMethodListener extends PayDialogListener {
        void onPay(Activity activity, int selectedPayWay, PayRequestData payRequestData);

        void logEvent(String eventName, String eventType, int errorCode);
    }
}
