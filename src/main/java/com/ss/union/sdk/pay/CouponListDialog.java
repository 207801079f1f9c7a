/*
 * Lists the request's coupons in a ListView, each with a checkbox, and lets the user select at
 * most one coupon. Selection is stored on the Coupon objects in the shared payRequestData.coupons
 * list, so the dialog that opened this list reads the same state. After each tap the
 * CouponSelectListener receives the tapped position. The back button simply dismisses the list.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.sdk.common.CommonAdapter;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class CouponListDialog extends Dialog {
    private PayRequestData payRequestData;
    private ImageView backButton;
    private ListView listView;
    WeakReference<Activity> activityRef;
    private CouponSelectListener listener;

    /**
     * The list edits the coupons of the given request directly and does not make its own copy.
     */
    CouponListDialog(final Activity activity, final PayRequestData payRequestData,
                     final CouponSelectListener listener) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.payRequestData = payRequestData;
        this.listener = listener;
        this.setCanceledOnTouchOutside(false);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CouponListDialog.this.dismiss();
            }
        });
    }

    private void initViews() {
        backButton = (ImageView) findViewById(ResourcesId.inst().getId("id", "dialog_coupon_back_prev_iv"));
        listView = (ListView) findViewById(ResourcesId.inst().getId("id", "dialog_coupon_lv"));
        bindList();
    }

    /**
     * The adapter wraps the same coupons list, so after selected flags change,
     * notifyDataSetChanged redraws each checkbox from its coupon.
     */
    private void bindList() {
        CouponAdapter couponAdapter = new CouponAdapter(activityRef.get(), payRequestData.coupons);
        listView.setAdapter(couponAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap toggles the tapped coupon and clears every other coupon. For example, with
                // coupon 0 selected, tapping row 2 selects 2 and clears 0, and tapping row 2 again
                // leaves none selected.
                PayRequestData.Coupon coupon = payRequestData.coupons.get(position);
                // The row's tag is cast to CouponViewHolder, so each row must carry the holder
                // built by createViewHolder as its tag.
                CouponViewHolder holder = (CouponViewHolder) view.getTag();
                for (int i = 0; i < payRequestData.coupons.size(); i++) {
                    if (i == position) {
                        if (holder.checkBox.isChecked()) {
                            coupon.setSelected(false);
                        } else {
                            coupon.setSelected(true);
                        }
                        holder.checkBox.setChecked(coupon.selected);
                    } else {
                        payRequestData.coupons.get(i).setSelected(false);
                    }
                }
                couponAdapter.notifyDataSetChanged();
                if (listener != null) {
                    // The position is reported even when the tap deselected the coupon, and the
                    // receiver checks the coupon's selected flag.
                    listener.onItemSelected(position);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourcesId.inst().getId("layout", "pay_vouchers_dialog_layout"));
        initViews();
        setListeners();
    }

    static class CouponAdapter extends CommonAdapter {
        CouponAdapter(Activity context, List<PayRequestData.Coupon> couponList) {
            super(context, couponList);
        }

        /**
         * Divides the millisecond gap by 86,400,000 with integer truncation, so 36 hours gives 1,
         * 20 hours gives 0, and a past date gives zero or a negative number.
         */
        static int daysBetween(Date early, Date late) {
            return (int) ((late.getTime() - early.getTime()) / (1000 * 60 * 60 * 24));
        }

        @Override
        public int getItemLayoutId() {
            return ResourcesId.inst().getId("layout", "pay_vouchers_dialog_item");
        }

        @Override
        public Object createViewHolder(View view) {
            return new CouponViewHolder(view);
        }

        @Override
        public void bindView(Object t, Object holderObject) {
            PayRequestData.Coupon coupon = (PayRequestData.Coupon) t;
            CouponViewHolder holder = (CouponViewHolder) holderObject;

            if (coupon != null) {
                holder.priceText.setText(String.valueOf(coupon.getAmount()));
                holder.nameText.setText(coupon.getName());
                String conditionFormat = context.getResources().getString(ResourcesId.inst().getId("string", "coupon_min_recharge"));
                // The expire time is treated as epoch milliseconds, and the day count is measured
                // from the moment the row is bound.
                int expired = daysBetween(new Date(), new Date(coupon.getExpireTime()));
                // A positive count fills the day-count format, while zero or a negative count
                // shows the fixed expiring-soon text.
                if (expired > 0) {
                    String expiredFormat = context.getResources().getString(ResourcesId.inst().getId("string", "coupon_expired"));
                    holder.expiredText.setText(String.format(expiredFormat, expired));
                } else {
                    String expiredFormat = context.getResources().getString(ResourcesId.inst().getId("string", "coupon_expired_soon"));
                    holder.expiredText.setText(expiredFormat);
                }
                holder.conditionText.setText(String.format(conditionFormat, coupon.getMinRecharge()));
                holder.checkBox.setChecked(coupon.selected);
            }
        }
    }

    /**
     * Caches each row's views once per inflated row, so bindView does no lookups.
     */
    static class CouponViewHolder {
        final TextView priceText;
        final TextView conditionText;
        final TextView nameText;
        final TextView expiredText;
        final CheckBox checkBox;
        public final View itemView;

        CouponViewHolder(View view) {
            itemView = view;
            priceText = (TextView) itemView.findViewById(ResourcesId.inst().getId("id", "coupon_price"));
            conditionText = (TextView) itemView.findViewById(ResourcesId.inst().getId("id", "coupon_condition"));
            nameText = (TextView) itemView.findViewById(ResourcesId.inst().getId("id", "coupon_name"));
            expiredText = (TextView) itemView.findViewById(ResourcesId.inst().getId("id", "coupon_expired"));
            checkBox = (CheckBox) itemView.findViewById(ResourcesId.inst().getId("id", "check_coupon"));
        }
    }

    public interface CouponSelectListener {
        void onItemSelected(int position);
    }

}
