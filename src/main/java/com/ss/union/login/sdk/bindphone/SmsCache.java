package com.ss.union.login.sdk.bindphone;

/**
 * Process-wide state of the last bind SMS request, kept across BindPhoneSmsFragment instances so a
 * recreated page resumes the running countdown. retryTime is the retry wait in seconds and timestamp
 * the send time in milliseconds.
 */
public class SmsCache {
    /**
     * These are static fields, so they outlive every page and reset only with the process.
     */
    public static String mobile;
    public static int retryTime;
    public static long timestamp;
}
