package com.ss.union.sdk.pay;

import android.text.TextUtils;

import com.ss.union.gamecommon.util.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One payment request from the game (trade number, amount in fen, commodity name), and what the
 * pay server answers for it: the offered pay ways and coupons from trade/ways, the raw direct_pay
 * answer, and the last error.
 */
public class PayRequestData {
    /**
     * Lengths are in chars and inclusive: 64 passes, 65 is too long.
     */
    private static final int MAX_TRADE_NO_LENGTH = 64;
    private static final int MAX_SUBJECT_LENGTH = 128;

    private String outTradeNo;
    private int totalFee;
    private String subject;
    /**
     * 1 rmb, 2 us dollar.
     */
    private int currencyType = 1;

    private List<Integer> payTypes = new ArrayList<>();
    private int wechatPayStatus;
    private String envMonitorData;
    private String telephone;
    /**
     * Its contents are replaced on every parseOrderData, so a Coupon held from before may no
     * longer be in it.
     */
    public List<Coupon> coupons = new ArrayList<>();
    private Coupon currentUsedCoupon;
    /**
     * The pay way chosen in the method dialog, 0 until one is chosen.
     */
    private int monitorType;

    private String payInfo;
    private int errorCode;
    private String errorMessage;

    /**
     * totalFeeFen is in fen, a hundredth of a yuan, e.g. 600 for 6 yuan.
     */
    public PayRequestData(String outTradeNo, int totalFeeFen, String subject) {
        this.outTradeNo = outTradeNo;
        this.totalFee = totalFeeFen;
        this.subject = subject;
    }

    public boolean isValid() {
        // Zero or negative amounts are invalid, as are an empty trade number or subject. Length
        // limits are checked separately.
        return !TextUtils.isEmpty(outTradeNo) && !TextUtils.isEmpty(subject) && totalFee > 0;
    }

    public boolean isTradeNoTooLong() {
        return outTradeNo != null && outTradeNo.length() > MAX_TRADE_NO_LENGTH;
    }

    public boolean isSubjectTooLong() {
        return subject != null && subject.length() > MAX_SUBJECT_LENGTH;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getCommodityName() {
        return subject;
    }

    /**
     * Amount in fen.
     */
    public int getTotalFee() {
        return totalFee;
    }

    /**
     * Amount in yuan, e.g. 600 fen gives 6.0.
     */
    public float getPrice() {
        return totalFee / 100f;
    }

    public int getCurrencyType() {
        return currencyType;
    }

    public String getTelephone() {
        return telephone;
    }

    public List<Integer> getPayTypes() {
        return payTypes;
    }

    public int getWechatPayStatus() {
        return wechatPayStatus;
    }

    public String getEnvMonitorData() {
        return envMonitorData;
    }

    /**
     * Null when no coupon is chosen, including when the last one touched was deselected.
     */
    public Coupon getCurrentUsedCoupon() {
        // The reference stays after deselection, and only the coupon's selected flag decides.
        if (currentUsedCoupon != null && !currentUsedCoupon.selected) {
            return null;
        }
        return currentUsedCoupon;
    }

    public void setCurrentUsedCoupon(Coupon coupon) {
        this.currentUsedCoupon = coupon;
    }

    public void setMonitorType(int payWay) {
        this.monitorType = payWay;
    }

    /**
     * Adds the request to a trade/ways or direct_pay call; "way" only once a pay way is chosen.
     */
    public void fillParams(UrlBuilder builder) {
        // client_key is read from the manager singleton at call time, not stored with the request.
        builder.addParam("client_key", SSPayManager.getInstance().getClientKey());
        builder.addParam("out_trade_no", outTradeNo);
        builder.addParam("total_amount", totalFee);
        builder.addParam("subject", subject);
        builder.addParam("currency_type", currencyType);
        // 0 means no way chosen yet, so the first trade/ways call carries no way.
        if (monitorType != 0) {
            builder.addParam("way", monitorType);
        }
    }

    /**
     * Reads the "data" object of a successful trade/ways answer.
     */
    public void parseOrderData(JSONObject data) {
        // Cleared first so a repeated query leaves no stale ways or coupons. The chosen coupon is
        // dropped because it belonged to the old list.
        payTypes.clear();
        coupons.clear();
        currentUsedCoupon = null;
        // On null data this early return leaves wechatPayStatus, envMonitorData and telephone as
        // they were.
        if (data == null) {
            return;
        }
        JSONArray ways = data.optJSONArray("ways");
        if (ways != null) {
            for (int i = 0; i < ways.length(); i++) {
                // Non-number entries become 0.
                payTypes.add(ways.optInt(i));
            }
        }
        wechatPayStatus = data.optInt("wx_pay_status", 0);
        envMonitorData = data.optString("env_monitor", "");
        telephone = data.optString("telephone", "");
        JSONArray couponArray = data.optJSONArray("coupons");
        if (couponArray != null) {
            for (int i = 0; i < couponArray.length(); i++) {
                JSONObject item = couponArray.optJSONObject(i);
                // Non-object entries are skipped.
                if (item != null) {
                    coupons.add(Coupon.parse(item));
                }
            }
        }
    }

    /**
     * Reads the "data" object of a failed trade/ways or direct_pay answer. A failed answer always
     * counts as an error, so a missing or zero error_code becomes -2.
     */
    public void parseErrorData(JSONObject data) {
        int code = data != null ? data.optInt("error_code", -2) : -2;
        // Example: error_code 0 or absent gives -2, while 4001 stays 4001, so hasError is true
        // after every call.
        errorCode = code != 0 ? code : -2;
        errorMessage = data != null ? data.optString("description", "") : "";
    }

    /**
     * Keeps the whole successful direct_pay answer; the pay session reads data.sdk_info and
     * data.trade_info from it.
     */
    public void parseResponse(String response) {
        this.payInfo = response;
    }

    public String getPayInfo() {
        return payInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean hasError() {
        // 0 is the only non-error code, and parseErrorData never leaves it at 0.
        return errorCode != 0;
    }

    /**
     * A coupon offered with the order; amounts are in yuan.
     */
    public static class Coupon {
        /**
         * Public and read directly by getCurrentUsedCoupon, whether set here or through
         * setSelected.
         */
        public boolean selected;
        private long couponNo;
        private float amount;
        private String name;
        private long expireTime;
        private String minRecharge;

        /**
         * Missing fields give 0, an empty name and a "0" minimum. expire_time in seconds becomes
         * milliseconds, e.g. 1000 s gives 1000000 ms.
         */
        static Coupon parse(JSONObject json) {
            Coupon coupon = new Coupon();
            coupon.couponNo = json.optLong("coupon_no");
            coupon.amount = (float) json.optDouble("amount", 0);
            coupon.name = json.optString("name", "");
            // expire_time is in seconds.
            coupon.expireTime = json.optLong("expire_time") * 1000L;
            // Kept as a string and never parsed to a number here.
            coupon.minRecharge = json.optString("min_recharge", "0");
            return coupon;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public long getCouponNo() {
            return couponNo;
        }

        public float getAmount() {
            return amount;
        }

        public String getName() {
            return name;
        }

        /**
         * In milliseconds.
         */
        public long getExpireTime() {
            return expireTime;
        }

        public String getMinRecharge() {
            return minRecharge;
        }
    }
}
