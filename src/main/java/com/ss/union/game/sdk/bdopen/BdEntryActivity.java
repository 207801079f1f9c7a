/*
 * Receives the reply from the open-platform login authorization and passes it on as a local
 * broadcast. TTOpenApi.handleIntent routes the incoming intent to this handler's onReq, onResp or
 * onErrorIntent callbacks. onResp sends the result, and onCreate then opens MobileActivity and
 * closes this entry activity.
 */
package com.ss.union.game.sdk.bdopen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bytedance.sdk.account.common.api.BDApiEventHandler;
import com.bytedance.sdk.account.common.model.BaseReq;
import com.bytedance.sdk.account.common.model.BaseResp;
import com.bytedance.sdk.account.common.model.SendAuth;
import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.bytedance.sdk.account.open.aweme.impl.TTOpenApiFactory;
import com.ss.union.login.sdk.activity.MobileActivity;

/**
 * 用以接收抖音登录授权后的返回信息
 */
public class BdEntryActivity extends FragmentActivity implements BDApiEventHandler {

    private static final String TAG = BdEntryActivity.class.getSimpleName();
    TTOpenApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: BdEntryActivity" );
        api = TTOpenApiFactory.create(this);
        // The intent that launched this activity carries the authorization reply, so it is passed
        // to the API with this activity as the handler.
        api.handleIntent(getIntent(), this);
        Intent intent = new Intent(this, MobileActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e(TAG, "onReq: " );
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // The cast expects every response here to be a SendAuth.Response and throws
        // ClassCastException for any other kind.
        SendAuth.Response response = (SendAuth.Response) baseResp;
        Log.e(TAG, "onResp: " + response.authCode);
        Intent intent = new Intent();
        // Success broadcasts action "douyin.success" with extra "code". Failure broadcasts
        // "douyin.fail" with extra "errorCode" instead.
        if (response.isSuccess()) {
            intent.setAction("douyin.success");
            intent.putExtra("code", response.authCode);
        } else {
            intent.setAction("douyin.fail");
            intent.putExtra("errorCode", response.errorCode);
        }
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onErrorIntent(Intent intent) {
    }
}
