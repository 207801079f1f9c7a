package com.baidu.mgame.onesdk.callbacks;

import java.util.Map;

/**
 * Set by games that handle anti-addiction themselves; 111 carries isShowCountdown and isForce,
 * 113 the status after the verification dialog closed.
 */
public interface GameAddictionListener {

    /**
     * Read params by code. 111 and 113 carry different keys.
     */
    void onAddictionCallBack(int code, Map<String, Object> params);
}
