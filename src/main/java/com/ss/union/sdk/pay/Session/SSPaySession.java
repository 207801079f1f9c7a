package com.ss.union.sdk.pay.Session;

/**
 * One payment through one provider: pay starts it, onResult takes the provider's raw status.
 */
public interface SSPaySession {
    /**
     * payWay is the way number from the order, e.g. 5 for quick pay.
     */
    void pay(int payWay) throws PaySessionException;

    void onResult(String resultStatus);
}
