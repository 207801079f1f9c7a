/*
 * Supplies the fixed bucket and region names and the log file path used by the log upload.
 */
package com.baidu.mgame.onesdk.utils;

import android.content.Context;

/**
 * Upload settings of the SDK log: cloud-storage bucket and region, and the log file.
 */
public class QServiceCfg {

    public static final String BUCKET = "onesdk-log-bucket";
    public static final String REGION = "ap-beijing";

    private static QServiceCfg mInstance;

    private final Context context;

    private QServiceCfg(Context context) {
        this.context = context;
    }

    /**
     * Keeps one instance per application context, and a different application context replaces it.
     * Holding only the application context lets activities be collected.
     */
    public static synchronized QServiceCfg instance(Context context) {
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.context != appContext) {
            mInstance = new QServiceCfg(appContext);
        }
        return mInstance;
    }

    public String getBucket() {
        return BUCKET;
    }

    public String getRegion() {
        return REGION;
    }

    /**
     * This is the same path LogUtils appends to, so the upload sends that file.
     */
    public String getUploadFilePath() {
        return LogUtils.getLogFilePath();
    }
}
