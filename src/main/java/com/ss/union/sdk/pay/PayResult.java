package com.ss.union.sdk.pay;

import java.util.Map;

/**
 * Reads the status from the result map the payment provider returns.
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves the status null instead of failing.
        if (rawResult == null) {
            return;
        }
        this.resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
