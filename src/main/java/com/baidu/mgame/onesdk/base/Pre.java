package com.baidu.mgame.onesdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mgame.onesdk.callbacks.OneSDKListener;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Base of the OneSDK chain: holds the game's listener and activity, the lifecycle hooks the
 * game forwards, and the dispatch of channel functions by name (public methods without
 * parameters or with one Map parameter).
 */
public class Pre {

    public Activity activity;
    protected OneSDKListener listener;

    public void setListener(OneSDKListener listener) {
        this.listener = listener;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called by OneSDKAbstract once the activity and the init parameters are set.
     */
    public void init() {
    }

    public String getSdkChannel() {
        return "";
    }

    public String getSubSdkChannel() {
        return "";
    }

    public String getSdkVersion() {
        return "";
    }

    /**
     * Reports a result to the game listener. It is posted to the main looper, so the game sees it
     * after the current step of the SDK has finished.
     */
    public void onCallBack(final int code, final String msg) {
        // Without a listener the result is only logged and dropped.
        if (listener != null) {
            // Posting keeps the game's callback on the main thread, whatever thread the result
            // came from.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onCallBack(code, msg);
                }
            });
        } else {
            Log.e("TAG", "listener is null;");
        }
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * 扩展接口 判断支持的功能
     *
     * @param functionName
     * @return
     */
    public boolean isSupportFunction(String functionName) {
        // The Map form is tried first. getMethod sees only public methods, inherited ones
        // included.
        try {
            this.getClass().getMethod(functionName, Map.class);
            return true;
        } catch (NoSuchMethodException e1) {
            try {
                this.getClass().getMethod(functionName);
                return true;
            } catch (NoSuchMethodException e2) {
                return false;
            }
        }
    }

    public void callFunction(final String name) {
        // Needs the activity set by init(Activity). The call runs later on the UI thread and
        // returns nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callObjectFunction(name);
            }
        });
    }

    public void callFunction(final String name, final Map arg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callObjectFunction(name, arg);
            }
        });
    }

    /**
     * 扩展接口 根据名字执行操作方法
     *
     * @param functionName
     * @return
     */
    public String callStringFunction(String functionName) {
        // A result that is not a String causes a ClassCastException. It is logged and null is
        // returned.
        Object result = callObjectFunction(functionName);
        if (result != null) {
            try {
                return (String) result;
            } catch (Exception e) {
                Log.e("ERROR", "callStringFunction " + functionName, e);
            }
        }
        return null;
    }

    /**
     * A missing method, or an exception thrown inside it, is logged and gives null.
     */
    private Object callObjectFunction(String functionName) {
        try {
            Method method = this.getClass().getMethod(functionName);
            return method.invoke(this);
        } catch (Exception e) {
            Log.e("ERROR", "callFunction " + functionName, e);
        }
        return null;
    }

    private Object callObjectFunction(String functionName, Map params) {
        try {
            Method method = this.getClass().getMethod(functionName, Map.class);
            // A null map is passed to the method as it is.
            return method.invoke(this, params);
        } catch (Exception e) {
            Log.e("ERROR", "callFunction " + functionName, e);
        }
        return null;
    }
}
