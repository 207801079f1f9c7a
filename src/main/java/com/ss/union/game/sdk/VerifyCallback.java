package com.ss.union.game.sdk;

/**
 * Receives the result of the ID verification page (request code 8).
 */
public interface VerifyCallback {
    /**
     * code and msg describe the outcome of one verification attempt.
     */
    void onVerifyResult(int code, String msg);
}
