package com.ss.union.sdk.pay.Session;

/**
 * Thrown when a payment session cannot start; carries the string resource of the message to show.
 */
public class PaySessionException extends Exception {
    private int errorResId;

    public PaySessionException(int errorResId) {
        // 0 when no specific message applies, as InvalidSessionException passes it.
        this.errorResId = errorResId;
    }

    public int getErrorResId() {
        return errorResId;
    }
}
