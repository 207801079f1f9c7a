/*
 * Stand-in for the Douyin open-platform sign-in SDK (not available here). There is no Douyin app
 * or sign-in page, so every authorization answers "cancelled": the request's callerLocalEntry
 * activity is started with a response carrying errorCode -2. handleIntent rebuilds a
 * SendAuth.Response from the EXTRA_* extras (an intent with EXTRA_ERROR_CODE 0 and
 * EXTRA_AUTH_CODE is a successful one).
 */
package com.bytedance.sdk.account.open.aweme.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.bytedance.sdk.account.bdopen.impl.BDOpenConfig;
import com.bytedance.sdk.account.common.api.BDApiEventHandler;
import com.bytedance.sdk.account.common.model.SendAuth;
import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;

public final class TTOpenApiFactory {
    public static final String EXTRA_ERROR_CODE = "bdopen_error_code";
    public static final String EXTRA_ERROR_MSG = "bdopen_error_msg";
    public static final String EXTRA_AUTH_CODE = "bdopen_auth_code";
    public static final String EXTRA_STATE = "bdopen_state";

    /** errorCode of a cancelled authorization */
    static final int ERROR_CANCELLED = -2;

    private static BDOpenConfig config;

    private TTOpenApiFactory() {
    }

    public static boolean init(BDOpenConfig openConfig) {
        config = openConfig;
        return openConfig != null;
    }

    public static TTOpenApi create(Activity activity) {
        return new Api(activity);
    }

    private static final class Api implements TTOpenApi {
        private final Activity activity;

        Api(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean handleIntent(Intent intent, BDApiEventHandler handler) {
            if (intent == null || handler == null) {
                return false;
            }
            if (!intent.hasExtra(EXTRA_ERROR_CODE)) {
                handler.onErrorIntent(intent);
                return false;
            }
            SendAuth.Response response = new SendAuth.Response();
            response.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, ERROR_CANCELLED);
            response.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
            response.authCode = intent.getStringExtra(EXTRA_AUTH_CODE);
            response.state = intent.getStringExtra(EXTRA_STATE);
            handler.onResp(response);
            return true;
        }

        @Override
        public boolean sendAuthLogin(SendAuth.Request request) {
            return answerCancelled(request);
        }

        @Override
        public boolean sendInnerWebAuthRequest(SendAuth.Request request) {
            return answerCancelled(request);
        }

        private boolean answerCancelled(SendAuth.Request request) {
            if (activity == null || request == null || request.callerLocalEntry == null) {
                return false;
            }
            Log.i("TTOpenApi", "Douyin sign-in is not available here (client key "
                    + (config == null ? null : config.clientKey) + "); answering cancelled");
            Intent intent = new Intent();
            intent.setClassName(activity, request.callerLocalEntry);
            intent.putExtra(EXTRA_ERROR_CODE, ERROR_CANCELLED);
            intent.putExtra(EXTRA_ERROR_MSG, "cancelled");
            intent.putExtra(EXTRA_STATE, request.state);
            try {
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }
}
