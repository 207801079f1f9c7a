package com.baidu.mgame.onesdk.model;

import android.app.Activity;

import com.baidu.mgame.onesdk.utils.LogUtils;

import java.util.Map;

/**
 * Monitor hooks for the Umeng analytics service. The service is not part of this app, so each
 * hook only logs what it would send.
 */
public class UmengModel {

    private static UmengModel mInstance;

    private UmengModel() {
    }

    /**
     * Created on first call. Synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized UmengModel getInstance() {
        if (mInstance == null) {
            mInstance = new UmengModel();
        }
        return mInstance;
    }

    /**
     * Each hook only writes a debug log line, which LogUtils.d prints only in debug or while log
     * upload is on. A null map prints as "null".
     */
    public void setMonitorLogin(Activity activity, Map<String, Object> data) {
        LogUtils.d("umeng", "login " + data);
    }

    public void setMonitorOrder(Activity activity, Map<String, Object> data) {
        LogUtils.d("umeng", "order " + data);
    }

    public void setMonitorPaySuccess(Activity activity, Map<String, Object> data) {
        LogUtils.d("umeng", "paySuccess " + data);
    }

    public void setKillProcess(Activity activity) {
        LogUtils.d("umeng", "killProcess");
    }
}
