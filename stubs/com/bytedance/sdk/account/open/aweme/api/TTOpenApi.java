/*
 * Stand-in for the Douyin open-platform sign-in SDK (not available here): the sign-in calls this
 * project makes.
 */
package com.bytedance.sdk.account.open.aweme.api;

import android.content.Intent;

import com.bytedance.sdk.account.common.api.BDApiEventHandler;
import com.bytedance.sdk.account.common.model.SendAuth;

public interface TTOpenApi {
    boolean handleIntent(Intent intent, BDApiEventHandler handler);

    boolean sendAuthLogin(SendAuth.Request request);

    boolean sendInnerWebAuthRequest(SendAuth.Request request);
}
