package com.ss.union.sdk.pay.Session;

/**
 * Thrown when the order names a pay way no session supports, or a session cannot reach its
 * provider.
 */
public class InvalidSessionException extends PaySessionException {

    public InvalidSessionException() {
        // 0 stands for no specific message resource.
        super(0);
    }

    public InvalidSessionException(int errorResId) {
        super(errorResId);
    }
}
