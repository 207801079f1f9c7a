/*
 * Adds the single orderId field to BaseResult, read and set through its getter and setter.
 */
package com.baidu.mgame.onesdk.model;

import com.baidu.mgame.onesdk.netresponse.BaseResult;

/**
 * genOnesdkOrderId response: the OneSDK order id.
 */
public class RequestResultGetOrderId extends BaseResult {

    private String orderId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
