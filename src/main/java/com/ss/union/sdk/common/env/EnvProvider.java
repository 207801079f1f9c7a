package com.ss.union.sdk.common.env;

import android.content.Context;

/**
 * Process-wide holder of the application context, registered with AppLog at SDK start.
 */
public class EnvProvider {

    private static EnvProvider instance;

    private final Context context;

    private EnvProvider(Context context) {
        this.context = context;
    }

    public static synchronized EnvProvider get(Context context) {
        if (instance == null) {
            instance = new EnvProvider(context.getApplicationContext());
        }
        return instance;
    }
}
