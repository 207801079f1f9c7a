/*
 * Stand-in for the Douyin open-platform sign-in SDK (not available here): base of requests;
 * callerLocalEntry is the activity class name the response is sent to.
 */
package com.bytedance.sdk.account.common.model;

public abstract class BaseReq {
    public String callerLocalEntry;
}
