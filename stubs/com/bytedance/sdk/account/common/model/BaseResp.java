/*
 * Stand-in for the Douyin open-platform sign-in SDK (not available here): base of responses;
 * errorCode 0 is success.
 */
package com.bytedance.sdk.account.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
