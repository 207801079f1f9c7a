/*
 * Stand-in for the Douyin open-platform sign-in SDK (not available here): the client key it is
 * set up with.
 */
package com.bytedance.sdk.account.bdopen.impl;

public class BDOpenConfig {
    public final String clientKey;

    public BDOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
