/*
 * Adds the single orderSign field to BaseResult, read and set through its getter and setter.
 */
package com.baidu.mgame.onesdk.model;

import com.baidu.mgame.onesdk.netresponse.BaseResult;

/**
 * Channel order-sign response.
 */
public class RequestResultGetOrderSign extends BaseResult {

    private String orderSign;

    public String getOrderSign() {
        return orderSign;
    }

    public void setOrderSign(String orderSign) {
        this.orderSign = orderSign;
    }
}
