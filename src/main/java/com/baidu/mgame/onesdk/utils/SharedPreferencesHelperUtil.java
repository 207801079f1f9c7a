/*
 * Reads and writes int and string values in the private SharedPreferences file onesdk_sp, through
 * one instance bound to the application context.
 */
package com.baidu.mgame.onesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Int and string values in the SDK's SharedPreferences file.
 */
public class SharedPreferencesHelperUtil {

    private static final String SP_NAME = "onesdk_sp";
    private static SharedPreferencesHelperUtil mInstance;

    private final Context context;
    private final SharedPreferences sp;

    private SharedPreferencesHelperUtil(Context context) {
        this.context = context;
        this.sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The instance is rebuilt only when a different application context arrives. context must be
     * non-null.
     */
    public static synchronized SharedPreferencesHelperUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.context != appContext) {
            mInstance = new SharedPreferencesHelperUtil(appContext);
        }
        return mInstance;
    }

    public void putIntValue(String key, int value) {
        // apply() updates memory at once and writes to disk in the background. A following get
        // sees the value, but a crash right after can lose it.
        sp.edit().putInt(key, value).apply();
    }

    public int getIntValue(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putStringValue(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String getStringValue(String key, String defValue) {
        return sp.getString(key, defValue);
    }
}
