package com.ss.union.sdk.common;

import android.content.Context;

/**
 * What the host SDK tells the common layer about the app it runs in.
 */
public interface AppEnvironment {

    /**
     * The host app's context as the host SDK supplies it.
     */
    Context getContext();

    String getVersionName();

    int getVersionCode();

    String getDeviceId();

    String getSdkName();
}
