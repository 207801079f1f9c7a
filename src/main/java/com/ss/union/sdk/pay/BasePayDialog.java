/*
 * Builds the shared payment-confirmation dialog from a PayRequestData. On creation it inflates the
 * layout a subclass names through getLayoutId and fills in the title, commodity name, currency
 * labels, price and coupon row, then wires the close button, coupon row and telephone text. The
 * first coupon in the list is preselected and applied, so the shown price already includes its
 * discount. Tapping the coupon row opens a CouponListDialog with this dialog as its
 * CouponSelectListener, and subclasses use the onItemSelected hook to re-apply a coupon after a
 * pick. Closing or cancelling reports onDialogDismissed with the activity and request.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.util.MathExtend;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.login.sdk.app.EventLogger;

import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class BasePayDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener,
    CouponListDialog.CouponSelectListener {
    /**
     * The activity is held weakly, and every callback checks get() for null, so notifications are
     * skipped once the activity has been collected.
     */
    WeakReference<Activity> activityRef;
    private EventLogger statistics = new EventLogger("SDK_GAME");
    PayRequestData payRequestData;
    PayDialogListener listener;
    ImageView closeButton;
    private TextView commodityPriceText;
    TextView priceText;
    private TextView couponPriceText;
    TextView confirmCurrencyText;
    private TextView couponCurrencyText;
    private TextView originPriceText;

    private WeakReference<CouponListDialog> couponDialogRef;

    BasePayDialog(final Activity activity, final PayRequestData payRequestData, final PayDialogListener listener) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.payRequestData = payRequestData;
        this.listener = listener;
        // Touching outside does not cancel the dialog, so it ends only through a cancel such as
        // the back key or through the close button.
        this.setCanceledOnTouchOutside(false);
    }

    protected abstract int getLayoutId();

    protected abstract int getTitleId();

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.e("AdsPayDialog", "onCancel: ");
        // This runs only for a cancel; onClick dismisses without cancelling, so each path reports
        // onDialogDismissed once.
        if (null != this.listener && this.activityRef.get() != null) {
            this.listener.onDialogDismissed(this.activityRef.get(), this.payRequestData);
        }
    }

    @Override
    public void onClick(View v) {
        // This listener is registered only on the close button, so any click dismisses first and
        // then notifies.
        this.dismiss();
        if (null != this.listener && this.activityRef.get() != null) {
            this.listener.onDialogDismissed(this.activityRef.get(), this.payRequestData);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AdsPayDialog", "onCreate");
        // Without a request or a listener the content view is never set, and every view field
        // stays null.
        if (null == this.payRequestData || this.listener == null) {
            return;
        }
        this.setContentView(this.getLayoutId());
        this.closeButton = (ImageView)this.findViewById(ResourcesId.inst().getId("id", "close"));
        TextView titleText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "title"));
        TextView commodityNameText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "commodity_name"));
        this.priceText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "commodity_price"));
        this.couponPriceText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "coupon_price_name"));
        this.confirmCurrencyText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "confirm_currency"));
        this.couponCurrencyText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "coupon_currency"));
        this.originPriceText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "commodity_price_origin"));
        // This looks up the same "commodity_price" id as priceText, so both fields refer to one
        // view.
        this.commodityPriceText =
            (TextView)this.findViewById(ResourcesId.inst().getId("id", "commodity_price"));
        LinearLayout couponLayout =
            (LinearLayout)this.findViewById(ResourcesId.inst().getId("id", "preferential_price_view"));
        titleText.setText(this.getTitleId());
        if (!TextUtils.isEmpty(this.payRequestData.getCommodityName())) {
            commodityNameText.setText(this.payRequestData.getCommodityName());
        } else {
            commodityNameText.setText("");
        }

        // Currency type 1 selects the rmb strings and 2 the us strings, while any other value
        // clears both labels; applyCoupon repeats this same choice.
        switch (this.payRequestData.getCurrencyType()) {
            case 1:
                this.confirmCurrencyText
                    .setText(ResourcesId.inst().getId("string", "pay_dialog_currency_confirm_rmb"));
                this.couponCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_rmb"));
                break;
            case 2:
                this.confirmCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_confirm_us"));
                this.couponCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_us"));
                break;
            default:
                this.confirmCurrencyText.setText("");
                this.couponCurrencyText.setText("");
        }
        // With no coupons the row shows a fixed text, the undiscounted price is rounded to two
        // places by MathExtend.round, and the struck-through original price is hidden.
        if (this.payRequestData.coupons.isEmpty()) {
            this.couponPriceText.setText("无可用");
            this.couponCurrencyText.setText("");
            this.commodityPriceText.setText(MathExtend.round(String.valueOf(this.payRequestData.getPrice()), 2));
            this.originPriceText.setVisibility(View.GONE);
        } else {
            PayRequestData.Coupon coupon = payRequestData.coupons.get(0);
            // The coupon is marked selected before applyCoupon runs, so that call takes the
            // discount branch.
            coupon.setSelected(true);
            applyCoupon(coupon);
        }
        this.closeButton.setOnClickListener(this);
        couponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statistics.reportEvent(activityRef.get(), "select_pay_window", "coupon_select_btn_click");
                // The list opens only when coupons exist, and the new dialog is referenced weakly
                // so this dialog does not keep it alive.
                if (!payRequestData.coupons.isEmpty()) {
                    CouponListDialog couponDialog = new CouponListDialog(activityRef.get(), payRequestData, BasePayDialog.this);
                    couponDialogRef = new WeakReference<>(couponDialog);
                    couponDialog.show();
                    statistics.reportEvent(activityRef.get(), "coupon_list_window", "window_show");
                }
            }
        });
        this.setOnCancelListener(this);
        TextView telephoneText = (TextView)this.findViewById(ResourcesId.inst().getId("id", "telephone"));
        // An empty telephone from the request falls back to a resource string for the displayed
        // text.
        if (!TextUtils.isEmpty(this.payRequestData.getTelephone())) {
            telephoneText.setText(this.payRequestData.getTelephone());
        } else {
            telephoneText.setText(ResourcesId.inst().getId("string", "pay_consult_telephone"));
        }
        telephoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Any exception from opening the phone screen is swallowed, so a tap cannot crash
                // the dialog.
                try {
                    ToolUtils.startPhoneScreen(getContext(), payRequestData.getTelephone());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Records the coupon as the request's current coupon whatever its selected state, then
     * redraws. A deselected coupon shows how many coupons exist, with the full price and no
     * original price. A selected coupon shows its amount, the currency labels, and the discounted
     * price next to the struck-through original.
     */
    void applyCoupon(PayRequestData.Coupon coupon){
        if (payRequestData != null) {
            payRequestData.setCurrentUsedCoupon(coupon);
            if (!coupon.selected) {
                this.couponPriceText
                    .setText(String.format(Locale.getDefault(), "%d 张可用", payRequestData.coupons.size()));
                this.couponCurrencyText.setText("");
                this.commodityPriceText
                    .setText(MathExtend.round(String.valueOf(this.payRequestData.getPrice()), 2));
                this.originPriceText.setVisibility(View.GONE);
            } else {
                this.couponPriceText.setText(MathExtend.round(String.valueOf(coupon.getAmount()), 2));
                this.originPriceText.setVisibility(View.VISIBLE);
                switch (this.payRequestData.getCurrencyType()) {
                    case 1:
                        this.confirmCurrencyText
                            .setText(ResourcesId.inst().getId("string", "pay_dialog_currency_confirm_rmb"));
                        this.couponCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_rmb"));
                        break;
                    case 2:
                        this.confirmCurrencyText
                            .setText(ResourcesId.inst().getId("string", "pay_dialog_currency_confirm_us"));
                        this.couponCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_us"));
                        break;
                    default:
                        this.confirmCurrencyText.setText("");
                        this.couponCurrencyText.setText("");
                }
                // For example, price 10 and amount 3 give finalPrice 7 in both price views with 10
                // struck through, while amount 15 gives -5, which is clamped to 0.
                if (this.payRequestData.getPrice() > 0) {
                    float finalPrice = payRequestData.getPrice() - coupon.getAmount();
                    // Writing the test as !(x > 0) also turns a NaN result into 0.
                    if (!(finalPrice > 0)) {
                        finalPrice = 0;
                    }
                    this.commodityPriceText.setText(MathExtend.round(String.valueOf(finalPrice), 2));
                    this.originPriceText
                        .setText(MathExtend.round(String.valueOf(this.payRequestData.getPrice()), 2));
                    this.originPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    priceText.setText(MathExtend.round(String.valueOf(finalPrice), 2));
                } else {
                    // At a price of zero or below, the original price reads "0.00" and the price
                    // views keep whatever text they already had.
                    this.originPriceText.setText("0.00");
                }
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.e("AdsPayDialog", "onDetachedFromWindow: ");
    }

    @Override
    public void onItemSelected(int position) {
    }

    /**
     * Receives the activity and request when the dialog is closed or cancelled.
     */
    public interface PayDialogListener {
        void onDialogDismissed(final Activity activity, PayRequestData payRequestData);
    }

}
