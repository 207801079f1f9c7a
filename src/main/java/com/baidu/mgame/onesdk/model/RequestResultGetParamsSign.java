/*
 * Adds the single loginParams field to BaseResult, which holds the signed parameters as one
 * string.
 */
package com.baidu.mgame.onesdk.model;

import com.baidu.mgame.onesdk.netresponse.BaseResult;

/**
 * Channel params-sign response: the signed login parameters.
 */
public class RequestResultGetParamsSign extends BaseResult {

    private String loginParams;

    public String getLoginParams() {
        return loginParams;
    }

    public void setLoginParams(String loginParams) {
        this.loginParams = loginParams;
    }
}
