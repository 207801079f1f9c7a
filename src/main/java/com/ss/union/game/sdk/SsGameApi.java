/*
 * A static facade with no state over GameSdkManager. init builds the manager from the context and
 * config. Each other method fetches GameSdkManager.getInstance() and forwards its arguments
 * unchanged. The private constructor keeps the class from being instantiated.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.content.Context;

import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

/**
 * Public entry to the game SDK; every call goes to the GameSdkManager singleton. Call on the UI
 * thread, after init.
 */
public final class SsGameApi {

    private SsGameApi() {
    }

    public static void init(Context context, TTGameConfig config) {
        GameSdkManager.init(context, config);
    }

    public static void login(Activity activity, StatusCallback callback) {
        GameSdkManager.getInstance().login(activity, callback);
    }

    public static void pay(Activity activity, PayRequestData payRequestData, SSPayCallback callback) {
        GameSdkManager.getInstance().pay(activity, payRequestData, callback);
    }

    public static void refreshFloatView(Activity activity) {
        GameSdkManager.getInstance().refreshFloatView(activity);
    }

    public static void onResume(Activity activity) {
        GameSdkManager.getInstance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        GameSdkManager.getInstance().onPause(activity);
    }
}
