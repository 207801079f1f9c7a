package com.ss.union.sdk.common.env;

import android.content.Context;

/**
 * The SDK environment, one per process, registered with AppLog at SDK start.
 */
public class EnvProvider {

    private static EnvProvider instance;

    private EnvProvider() {
    }

    /**
     * The context is not used. Synchronized so two threads cannot both create an instance.
     */
    public static synchronized EnvProvider get(Context context) {
        if (instance == null) {
            instance = new EnvProvider();
        }
        return instance;
    }
}
