/*
 * Stand-in for the Douyin open-platform sign-in SDK (not available here): receiver of requests
 * and responses that TTOpenApi.handleIntent finds in an intent.
 */
package com.bytedance.sdk.account.common.api;

import android.content.Intent;

import com.bytedance.sdk.account.common.model.BaseReq;
import com.bytedance.sdk.account.common.model.BaseResp;

public interface BDApiEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);

    void onErrorIntent(Intent intent);
}
