package com.ss.union.gamecommon.netlib;

/**
 * A failed API call: the server's error code and message, and the log id of the request when
 * the server sent one.
 */
public class HttpException extends Exception {

    private String error_logID;
    private String error_msg;
    /**
     * Stays 0 unless a code is given.
     */
    private int error_code;

    public HttpException() {
        super();
    }

    public HttpException(String message) {
        super(message);
        // Also held by the superclass, so getMessage gives it even before any setter.
        this.error_msg = message;
    }

    public HttpException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.error_code = errorCode;
        this.error_msg = errorMsg;
    }

    public String getError_logID() {
        return error_logID;
    }

    public void setError_logID(String error_logID) {
        this.error_logID = error_logID;
    }

    /**
     * This changes what getMessage returns; the superclass message stays as it was.
     */
    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    /**
     * The error message set last, which for the no-arg constructor is the one set afterwards.
     */
    @Override
    public String getMessage() {
        return error_msg != null ? error_msg : super.getMessage();
    }
}
