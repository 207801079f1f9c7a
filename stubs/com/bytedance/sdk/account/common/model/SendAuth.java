/*
 * Stand-in for the Douyin open-platform sign-in SDK (not available here): the authorization
 * request and its response.
 */
package com.bytedance.sdk.account.common.model;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Request extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Response extends BaseResp {
        public String authCode;
        public String state;
    }
}
