/*
 * Sends native results to Unity as one JSON string per event. Each do*Callback method fixes a
 * callbackType label and calls callback, which builds callbackType, code and data, serialises them
 * and hands the text to UnityPlayer.UnitySendMessage. For example, doPayCallback(1, r) sends
 * {"callbackType":"Pay","code":1,"data":r}.
 */
package com.quarazo.bd;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Unity3DCallback {
	private static final String TAG = "Unity3DCallback";
	public static final String CALLBACKTYPE_InitSDK = "InitSDK";
	public static final String CALLBACKTYPE_Login = "Login";
	public static final String CALLBACKTYPE_SWITCHACCOUNT="SwitchAccount";
	public static final String CALLBACKTYPE_Pay = "Pay";
	public static final String CALLBACKTYPE_UserCenter = "UserCenter";
	public static final String CALLBACKTYPE_ExitSDK = "ExitSDK";
	public static final String CALLBACKTYPE_GameUserAuthentication = "GameUserAuthentication";
	public static final String CALLBACKTYPE_VIDEOSUCCESS = "VideoSuccess";
	/**
	 * 调用Unity函数
	 * @param data
	 */
	public static void unity3dSendMessage(String data) {
		Log.d(TAG, "send message to Unity3D");
		// The target is the Unity object named MainScript and its method OnGameSdkCallback; if
		// either is renamed on the Unity side, no callback arrives.
		UnityPlayer.UnitySendMessage("MainScript", "OnGameSdkCallback", data);
	}
	
	public static void callback(String callbackType, int intCode, Object data) {
		try {
			JSONObject json = new JSONObject();
			json.put("callbackType", callbackType);
			json.put("code", intCode);
			// JSONObject.put with a null value removes the key, so a null data leaves the message
			// without a data field.
			json.put("data", data);
			unity3dSendMessage(json.toString());
		} catch (Throwable e) {
			// 不向游戏抛出错误信息，保证sdk对游戏的稳定
			e.printStackTrace();
			// Catching Throwable also swallows Errors, so callers of the do*Callback methods never
			// see a failure and cannot tell that a message was dropped.
			Log.e(TAG, e.getMessage(), e);
		}
	}

    /**
     * InitSDK	对应initSDK接口的回调
     * @param intCode
     * @param data	返回的数据，具体格式可以根据渠道自行定制。
     */
    public static void doInitResultCallback(int intCode, String data) {
     	callback(CALLBACKTYPE_InitSDK, intCode, data);
    }
	
	/**
	 * Login	对应login接口的回调
	 * @param intCode
	 * @param data	返回的数据，具体格式可以根据渠道自行定制。	
	 */
	public static void doLoginResultCallback(int intCode, String data) {
	 	callback(CALLBACKTYPE_Login, intCode, data);
	}
	
	/**
	 * SWitchAccount 对应SWitchAccount接口的回调
	 * @param intCode
	 */
	public static void doSWitchAccountCallback(int intCode,String data){
		callback(CALLBACKTYPE_SWITCHACCOUNT, intCode, data);
	}
	
	/**
	 * Pay 对应pay接口的回调
	 * @param intCode 支付结果
	 * @param data	返回的支付数据	
	 */
	public static void doPayCallback(int intCode, String data) {
		callback(CALLBACKTYPE_Pay, intCode, data);
	}
	
	/**
	 * UserCenter 对应userCenter接口的回调
	 * @param intCode
	 */
	public static void doUserCenterCallback(int intCode, String data) {
		callback(CALLBACKTYPE_UserCenter, intCode, data);
	}
	
	/** ExitSDK
	 * @param intCode
	 */
	public static void doExitSDKCallback(int intCode, String data) {
		callback(CALLBACKTYPE_ExitSDK, intCode, data);
	}
	
	/** 视频播放成功回调
	 */
	public static void doVideoSuccessCallback(int intCode, String data) {
		callback(CALLBACKTYPE_VIDEOSUCCESS, intCode, data);
	}

}
