/*
 * Holds the payment parameters returned by order creation, filled by parse from the data.sdk_info
 * and data.trade_info objects of the response. Parsing never throws: fields not reached before a
 * JSON error stay null or 0. When both objects are present, parse also builds signString, the text
 * BasePaySession verifies ttSign against, from sign plus each trade_info field except tt_sign and
 * tt_sign_type, sorted by key.
 */
package com.ss.union.sdk.pay.Session;

import android.text.TextUtils;

import com.ss.union.gamecommon.netlib.NameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PayParams {
    // 下面是下单返回的信息
    public String rawJson;
    public String sign;
    public String timestamp;
    public String packageName;
    public String partnerId;
    public String appId;
    public String prepayId;
    public String nonceStr;
    public String orderInfo;
    public String signType;
    public String tn;//银联支付订单
    public String mode;//银联支付模式
    /**
     * Read with optInt, so it is 0 when sdk_info lacks it.
     */
    public int resultType;
    public String result;
    public String url;
    public String mwebUrl;
    public String referer;
    public String ttSign;
    /**
     * trade_info中的字段与sign按key排序后，以key=value用&拼接的字符串，用于验签
     */
    public String signString;
    public String callBackUrl;//回调地址
    /**
     * 1 when trade_info lacks the key, but 0 when there is no trade_info at all.
     */
    public int way;//支付方式
    public String ttSignType;//签名类型

    /**
     * 将下单返回的信息转换为支付参数
     */
    public static PayParams parse(String jsonStr) {
        PayParams params = new PayParams();
        try {
            // Set before parsing, so the raw text is kept even when the JSON is malformed.
            params.rawJson = jsonStr;
            JSONObject json = new JSONObject(jsonStr);
            JSONObject dataJson = json.optJSONObject("data");
            // Without data, every field except rawJson keeps its default.
            if (null != dataJson) {

                JSONObject sdkJson = dataJson.optJSONObject("sdk_info");
                JSONObject tiJson = dataJson.optJSONObject("trade_info");

                if (null != sdkJson) {
                    // optString gives "" for a missing key, so fields from a present sdk_info are
                    // empty strings, never null.
                    params.sign = sdkJson.optString("sign");
                    params.packageName = sdkJson.optString("package");
                    params.timestamp = sdkJson.optString("timestamp");
                    params.partnerId = sdkJson.optString("partnerid");
                    params.appId = sdkJson.optString("appid");
                    params.prepayId = sdkJson.optString("prepayid");
                    params.nonceStr = sdkJson.optString("noncestr");
                    params.signType = sdkJson.optString("sign_type");
                    params.url = sdkJson.optString("url");
                    params.orderInfo = sdkJson.optString("order_info");

                    // 解析银联支付信息
                    if (!TextUtils.isEmpty(params.sign)) {
                        // For UnionPay, sign holds a JSON object with tn and mode. A plain sign
                        // string fails to parse and is ignored, which leaves tn and mode null.
                        try {
                            JSONObject uinJson = new JSONObject(params.sign);
                            params.tn = uinJson.optString("tn");
                            params.mode = uinJson.optString("mode");
                        } catch (Exception e) {

                        }
                    }

                    params.resultType = sdkJson.optInt("result_type");
                    params.result = sdkJson.optString("result");
                    params.mwebUrl = sdkJson.optString("mweb_url");//微信h5支付
                    params.referer = sdkJson.optString("refer");//设置应用的referer
                }

                if (null != tiJson) {
                    params.ttSign = tiJson.optString("tt_sign");
                    params.callBackUrl = tiJson.optString("call_back_url");
                    params.way = tiJson.optInt("way", 1);
                    params.ttSignType = tiJson.optString("tt_sign_type");
                }

                //生成验签字符串
                if (sdkJson != null && tiJson != null) {
                    List<NameValuePair> params2 = new ArrayList<>();
                    // Copied so that removing the signature keys does not change tiJson.
                    JSONObject tiJson2 = new JSONObject(tiJson.toString());
                    //添加sign
                    params2.add(new NameValuePair("sign", params.sign));

                    //移除tt_sign,tt_sign_type
                    tiJson2.remove("tt_sign");
                    tiJson2.remove("tt_sign_type");

                    Iterator<String> iterator = tiJson2.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = tiJson2.optString(key, "");
                        // Keys are lower-cased; values are taken as text, so a number appears in
                        // its JSON string form.
                        params2.add(new NameValuePair(key.toLowerCase(), value));
                    }

                    // 排序
                    Collections.sort(params2, new Comparator() {

                        @Override
                        public int compare(Object lhs, Object rhs) {
                            NameValuePair p1 = (NameValuePair) lhs;
                            NameValuePair p2 = (NameValuePair) rhs;
                            // Plain String.compareTo, so keys are ordered by character code, for
                            // example "amount" before "sign" before "way".
                            return p1.getName().compareTo(p2.getName());
                        }
                    });

                    // For example, sign S and trade_info {way:1, tt_sign:X, amount:100} give
                    // "amount=100&sign=S&way=1".
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    for (NameValuePair nameValuePair : params2) {
                        if (!first) {
                            sb.append("&");
                        }
                        first = false;
                        sb.append(nameValuePair.getName()).append("=").append(nameValuePair.getValue());
                    }
                    params.signString = sb.toString();
                }
            }
        } catch (Throwable e) {
            // Any failure is only printed, and the partly filled object is still returned.
            e.printStackTrace();
            // 数据格式不对
        }
        return params;
    }

}
