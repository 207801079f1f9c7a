/*
 * Stand-in for the Alipay payment SDK (the payment service is not available here). Every payment
 * ends unpaid: resultStatus "4000" (payment failed), never "9000".
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final long PAY_DELAY_MS = 300L;

    public PayTask(Activity activity) {
    }

    /** Blocks briefly, as the real call does, and answers unpaid; never throws. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        try {
            Thread.sleep(PAY_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "payment service not available");
        return result;
    }
}
