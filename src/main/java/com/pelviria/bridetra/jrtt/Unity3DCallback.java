/*
 * Funnels each result to Unity as one JSON message {callbackType, code, data}, sent to the
 * MainScript object's OnGameSdkCallback method. Each do…Callback helper fixes the type name and
 * passes its code and message to callback, which builds the JSON and sends it. If building or
 * sending throws, the error is logged and that message is lost.
 */
package com.pelviria.bridetra.jrtt;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 用于实现与unity3d的数据传递和回调
 * 组装回调的类型，方法名，参数等信息，转换为json字符串后调用unity3d提供的方法将数据返回到Unity3D脚本中
 *
 */
public class Unity3DCallback {

    private static final String TAG = "Unity3DCallback";

    public static final String CALLBACKTYPE_InitSDK = "InitSDK";
    public static final String CALLBACKTYPE_Login = "Login";
    public static final String CALLBACKTYPE_SWITCHACCOUNT = "SwitchAccount";
    public static final String CALLBACKTYPE_Pay = "Pay";
    public static final String CALLBACKTYPE_UserCenter = "UserCenter";
    public static final String CALLBACKTYPE_ExitSDK = "ExitSDK";
    public static final String CALLBACKTYPE_GameUserAuthentication = "GameUserAuthentication";
    public static final String CALLBACKTYPE_VIDEOSUCCESS = "VideoSuccess";

    /**
     * 向Unity3D层面发送消息
     * 直接调用，向Unity3D里指定的GameObject调用SendMessage方法
     *
     * @param jsonData 发送的json数据
     */
    public static void unity3dSendMessage(String jsonData) {
        // jsonData must not be null, because toString is called on it for the log; callback always
        // passes a string it has just built.
        Log.d(TAG, "send message to Unity3D, message data=" + jsonData.toString());
        // UnitySendMessage函数中接收三个参数,参数1: Unity接收SDK消息的GameObject；参数2：Unity接收消息的响应函数；参数3：SDK传入Unity的消息
        UnityPlayer.UnitySendMessage("MainScript", "OnGameSdkCallback", jsonData);
    }

    /**
     * 发起游戏内的回调
     * 对所有需要发起的回调事件进行统一的数据组装和调用
     * @param callbackType 回调类型，回调时，游戏可以据此进行解耦处理
     * @param code 返回码
     * @param result 需要返回给游戏的数据内容
     */
    public static void callback(String callbackType, int code, Object result) {
        // For example, callback("Pay", 0, "g1|t|o|x") sends
        // {"callbackType":"Pay","code":0,"data":"g1|t|o|x"}. A null result leaves the data key
        // out, since JSONObject.put with a null value removes the key.
        try {
            JSONObject data = new JSONObject();
            data.put("callbackType", callbackType);
            data.put("code", code);
            data.put("data", result);
            unity3dSendMessage(data.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The callbackType constants are the strings Unity sees; the activity calls only the InitSDK,
     * Login and Pay helpers.
     */
    public static void doInitResultCallback(int code, String msg){
        Unity3DCallback.callback(CALLBACKTYPE_InitSDK, code, msg);
    }
    public static void doLoginResultCallback(int code, String msg){
        Unity3DCallback.callback(CALLBACKTYPE_Login, code, msg);
    }
    public static void doSWitchAccountCallback(int code, String msg){
        Unity3DCallback.callback(CALLBACKTYPE_SWITCHACCOUNT, code, msg);
    }
    public static void doPayCallback(int code, String msg){
        Unity3DCallback.callback(CALLBACKTYPE_Pay, code, msg);
    }
    public static void doUserCenterCallback(int code, String msg){
        Unity3DCallback.callback(CALLBACKTYPE_UserCenter, code, msg);
    }
    public static void doExitSDKCallback(int code, String msg){
        Unity3DCallback.callback(CALLBACKTYPE_ExitSDK, code, msg);
    }
    public static void doVideoSuccessCallback(int code, String msg){
        Unity3DCallback.callback(CALLBACKTYPE_VIDEOSUCCESS, code, msg);
    }
}
