/*
 * Unity host activity that connects game scripts to OneSDK and relays SDK results back to the
 * game. Each lifecycle override calls the superclass first and then forwards the same event to the
 * OneSDK singleton. onCreate stores the instance in the static thisActivity, which UI runnables
 * and the static device-id helpers read, and then initialises OneSDK and push with this activity
 * as listener. Login, payment, order-query, float-button and exit requests run on the UI thread
 * and call a OneSDK function only when isSupportFunction reports it. Results arrive later through
 * onCallBack, which parses the SDK's JSON and sends codes and pipe-joined strings to Unity through
 * Unity3DCallback.
 */
package com.pelviria.bridetra.jrtt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.baidu.mgame.onesdk.OneSDK;
import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.baidu.mgame.onesdk.push.PushManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CustomUnityPlayerActivity extends UnityPlayerActivity implements OneSDKListener{
	/**
	 * Set in onCreate. getIMEI, getDeviceID, getUniquePsuedoID, showToast and showMessage all
	 * dereference it, so they need onCreate to have run first.
	 */
	public static CustomUnityPlayerActivity thisActivity;
	public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
	public static CustomUnityPlayerActivity getContext() {
		return thisActivity;
	}
    /** 调用父类方法，调用One SDK生命周期方法，设置One SDK回调 */
    PushManager push = PushManager.getInstance();
    /**
     * Singleton through which every lifecycle forward, request and support check goes;
     * initBaiDuSdk registers this activity on it as the OneSDKListener.
     */
    OneSDK onesdk = OneSDK.getInstance();
    /**
     * Shared role map, merged into payment parameters and passed to extendInfoSubmit after init or
     * login.
     */
    DataUtils dataUtils = DataUtils.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("u3d : oncreate");
		// Assigned before initBaiDuSdk, so any result handler that calls getIMEI already finds
		// this instance.
		thisActivity = this;
		initBaiDuSdk();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Superclass first, then OneSDK; each lifecycle, intent, activity-result, permission and
		// configuration override below keeps this order.
		onesdk.onResume();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		onesdk.onRestart();
	}
	@Override
	protected void onStart() {
		super.onStart();
		onesdk.onStart();
	}
	@Override
	protected void onPause() {
		super.onPause();
		onesdk.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		onesdk.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		onesdk.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onesdk.onNewIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onesdk.onActivityResult(requestCode, resultCode, data);
	}
	
	 @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
		 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 // Every request code is forwarded to OneSDK unfiltered, not just
		 // MY_PERMISSIONS_REQUEST_READ_PHONE_STATE.
		 onesdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
	 } 
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onesdk.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
		
	
    /*************************************************************************************************************/
    public static final int BANNER_ID = 1050717;
    public static final int VIDEO_ID = 1050718;
    public static final int BLOCK_ID = 2050754;
    public void ShowNotification(String ad_title,String ad_content,String ad_uri,long day)
    {
    	Log.e("CALL SDK ShowNotification-----day==", "");
		System.out.println("CALL SDK ShowNotification-----day==" + day);
	}
    
    public void showToast(final String fToast) {
    	// Posted to the UI thread so the Toast is created there, with thisActivity as its context.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			Toast.makeText(thisActivity, fToast, Toast.LENGTH_SHORT).show();
    		}
    	});
    }
			
	/**
	 * Stays "0" until SDK_init replaces it. DataUtils copies the value into roleId once, when its
	 * singleton is first built, so a later SDK_init does not change role info that already exists.
	 */
	public static String userId = "0";
	// ------------------------SDK------------------------
	// 设置用户id
	public void SDK_init(String pc_id){
		
		Log.e("Unity onCreate--SDK_init", "ppidset="  );
		userId=pc_id;
	}

    public void initBaiDuSdk() {
        // 为OneSDK设置回调
        onesdk.setListener(this);

        // 调用OneSDK对应方法，以回调方式获取结果
        Map<String, Object> initMap = new HashMap<String, Object>();
        initMap.put("appKey", "ONESDK_APP_KEY_PLACEHOLDER");
        initMap.put("appSecret", "ONESDK_APP_SECRET_PLACEHOLDER");
        initMap.put("privateSecret", "ONESDK_PRIVATE_SECRET_PLACEHOLDER");
        
        onesdk.init(this, initMap);
        push.init(this, initMap);
    }
	
	public void SDK_doLogin() {
		Log.e("Unity SDK_doLogin 2 ", "");
		// Runs on UnityPlayer.currentActivity's UI thread. If the channel lacks openLogin, nothing
		// is called and Unity receives no login result.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (onesdk.isSupportFunction("openLogin")) {
					Map<String, String> params = new HashMap<String, String>();
                    // The extendInfo text is a fixed string, not data from the game.
                    params.put("extendInfo", "游戏扩展数据！");
                    onesdk.callFunction("openLogin", params);
                }
			}
		});
	}
	
	/**
	 * SDK支付调用
	 */
	public void SDK_doPayment(final String price,final String productId,final String productName,
                              final String orderNo,final String extendInfo){
		System.out.println("SDK_doPayment productId="+productId+" price="+price+" productName="+productName);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // All values pass through as the strings Unity supplied. The count is always "1"
                // and the product name doubles as the description; for example, price "6" and
                // productId "p1" give money "6", productId "p1", count "1".
                Map<String, String> params = new HashMap<String, String>();
				params.put("orderNo", orderNo); // 游戏生成的订单号
				// 订单金额
				params.put("money", price);
				// 游戏物品Id
				params.put("productId", productId);
				// 商品名称
				params.put("productName", productName);
				// 商品描述，这里同商品名称
				params.put("productDesc", productName);
				params.put("count", "1"); // 购买数量
				params.put("productUnit", "份"); // 商品单位
				params.put("extendInfo", extendInfo);

				// 附带角色信息
				params.putAll(dataUtils.getRoleInfo());

                // The role map is merged last, so a role key equal to a payment key would
                // overwrite it; with the current keys none collide. If pay is unsupported, the
                // request is dropped and no Pay callback is sent.
                if (onesdk.isSupportFunction("pay")) {
                    onesdk.callFunction("pay", params);
                }
			}
		});
	}
	/**
	 * SDK订单查询
	 * @param orderNo 订单号
	 */
	public void SDK_QueryOrderDetail(final String orderNo){
		System.out.println("SDK_queryOrderDetail orderNo="+orderNo);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Map<String, String> params = new HashMap<String, String>();
				// The key here is orderNumber, unlike orderNo in the payment map.
				params.put("orderNumber", orderNo);
				if (onesdk.isSupportFunction("queryOrderDetail")) {
                    onesdk.callFunction("queryOrderDetail", params);
                }
			}
		});
	}
	
	/**
	 * 创建悬浮按钮
	 */
	public void SDK_CreateFloatWindow(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (onesdk.isSupportFunction("createFloatButton")) {
                    // Called without a parameter map, unlike openLogin and pay.
                    onesdk.callFunction("createFloatButton");
                }
			}
		});
	}
		
	/**
	 *  提交游戏信息到SDK
	 */
	public void SDK_SubmitGameInfoToSDK(String roleId,String roleName,String roleLevel,String serverId){
		
	}

	public void SDK_switchAccount(){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run(){
			}
		});
	}
	
	public void SDK_exitSDK(){
		System.out.println("SDK_exitSDK");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (onesdk.isSupportFunction("exitSDK")) {
                    // Nothing here closes the activity; only an EXIT_GAME result in onCallBack
                    // calls finish().
                    onesdk.callFunction("exitSDK");
                }
            }
        });
	}
	
	private void exitWithMigu(){

	}
	
	//直接退出游戏。不弹框
	private void exitGameDirectly(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Finishes thisActivity rather than UnityPlayer.currentActivity, and shows no
				// confirmation dialog.
				thisActivity.finish();
			}
		});
	}
	
	private void initAds(){

	}

		
		private void initPause() {
		}
		
		public void showVideoView(){
		
		}
		
		

		public void getVideoView(){
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					 getVideoViewDemo();
				 }
			 });
		}

		public void getBlockView(){
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					 getBlockViewDemo();
				 }
			 });
		}

	private FrameLayout adBanner;// 广告条
	private boolean shownNow;// 是否处于显示状态

	public void getVideoViewDemo()
	{

	}
	
	public void getBlockViewDemo()
	{

	}

	  
		public void getADBannerDown()
	{

	}
		public void getADBanner(int AD_id){

		}
		private void hideBanner() {
	}
	
	/**
	 * 显示对话框
	 */
	public void showMessage(final String message) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {// 在主线程中执行
				
				// The dialog is built on the UI thread; a null listener on the positive button
				// leaves only the default dismissal.
				new AlertDialog.Builder(thisActivity)
				.setTitle("回调参数")                   //    设置标题
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton("确定",                //    确定按钮
				null)
				.show();

		    }
		});
	}

	
	@Override
	public void finish()
	{
		super.finish();

	}

	@Override
	public void onCallBack(int type, String stateMsg) {
		// Dispatches on the OneSDK result type. stateMsg is parsed as JSON for login, user-info
		// and payment success, and is passed to Unity raw for the other payment results.
		switch (type) {
		case INIT_SUCCESS: // 初始化成功
			// The init string is channel|queryOrderDetail flag|exitSDK flag|sub-channel|IMEI, with
			// each flag written as 1 or 0. For example, channel "c1", both functions supported,
			// sub-channel "s" and no readable IMEI give "c1|1|1|s|".
			Unity3DCallback.doInitResultCallback(0,GetChannel()
                    + "|" + (onesdk.isSupportFunction("queryOrderDetail") ? 1 : 0)
                    + "|" + (onesdk.isSupportFunction("exitSDK") ? 1 : 0)
                    + "|" + GetSubChannel()
                    + "|" + getIMEI()
            );

            // Login opens straight after init when supported. When it is not, the float button and
            // role submission that would otherwise follow LOGIN_SUCCESS happen here instead.
            if (onesdk.isSupportFunction("openLogin")) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("extendInfo", "游戏扩展数据！");
                onesdk.callFunction("openLogin", params);
            } else {
                if (onesdk.isSupportFunction("createFloatButton")) {
                    onesdk.callFunction("createFloatButton");
                }
                if (onesdk.isSupportFunction("extendInfoSubmit")) {
                    onesdk.callFunction("extendInfoSubmit", dataUtils.getRoleInfo());
                }
			}

			break;
		case LOGIN_SUCCESS: { // 登录成功
			String userid = "";
			String accesstocken = "";
			try {
				// Code 0 goes to Unity only once uid and token are read; a bad or partial JSON is
				// printed and, like a failed login, not reported.
				JSONObject jobj = new JSONObject(stateMsg);
				userid = jobj.getString("uid");
				accesstocken = jobj.getString("token");
				Unity3DCallback.doLoginResultCallback(0, userid + "|" + accesstocken);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Runs whether or not the parsing above succeeded, so the float button and role
			// submission still happen after a malformed login result.
			if (onesdk.isSupportFunction("createFloatButton")) {
                onesdk.callFunction("createFloatButton");
            }

            if (onesdk.isSupportFunction("extendInfoSubmit")) {
                onesdk.callFunction("extendInfoSubmit", dataUtils.getRoleInfo());
            }
            break;
        }
        case PAYMENT_SUCCESS: { // 支付成功
            JSONObject jobj;
            String transNo = "";
            String orderNo = "";
            String bfb_order_no = "";
            String BFBextendInfo = "";
            try {
                jobj = new JSONObject(stateMsg);
                // optString yields "" for an absent key, so a partial result still reports code 0
                // with empty fields; for example, {"gameTradeNo":"g1"} gives "g1|||". If stateMsg
                // is not JSON at all, all four fields stay empty and code 0 is still sent.
                orderNo = jobj.optString("gameTradeNo");
                transNo = jobj.optString("channelTradeNo");
                bfb_order_no = jobj.optString("oneSDKTradeNo");
                BFBextendInfo = jobj.optString("extendInfo");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Unity3DCallback.doPayCallback(0, orderNo + "|" + transNo + "|" + bfb_order_no + "|" + BFBextendInfo);
            break;
        }
        // Codes sent to Unity under Pay are 0 success, 1 any failure kind, 2 replacement, 3 cancel
        // and 10 order sync; every result except success passes stateMsg unparsed.
        case REPLACEMENT_SUCCESS:
            try {
                Unity3DCallback.doPayCallback(2, stateMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case PAYMENT_FAIL:
        case PAYMENT_FAIL_GET_ORDERNO:
        case PAYMENT_FAIL_REPEAT:
        case PAYMENT_FAIL_UNKNOWN:
            try {
                Unity3DCallback.doPayCallback(1, stateMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case PAYMENT_CANCEL:
            try {
                Unity3DCallback.doPayCallback(3, stateMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case SYNCORDER_SUCCESS:
            Unity3DCallback.doPayCallback(10, stateMsg);
            break;
        // Both a valid and a failed user-info check reopen login without a parameter map and
        // without checking isSupportFunction.
        case USERINFO_VALID:
        case USERINFO_FAIL:
            onesdk.callFunction("openLogin");
            break;
        // Same parsing and Unity message as LOGIN_SUCCESS, but without the float button or role
        // submission.
        case USERINFO_SUCCESS: {
            String userid = "";
            String accesstocken = "";
            try {
                JSONObject jobj = new JSONObject(stateMsg);
                userid = jobj.getString("uid");
                accesstocken = jobj.getString("token");
                Unity3DCallback.doLoginResultCallback(0, userid + "|" + accesstocken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        case ACCOUNTSWITCH_SUCCESS:
            // No SwitchAccount callback is sent here; the switch only reopens login.
            onesdk.callFunction("openLogin");
            break;
        case EXIT_GAME:
            // Calls the overridden finish above, which only delegates to the superclass.
            finish();
            break;
        default:
            break;
        }
	}
	/**
	 * The string concatenation turns a null android id into "null" instead of throwing;
	 * thisActivity must be set.
	 */
	public static String getUniquePsuedoID() {
	    // A fixed prefix and the device's android id, so each device gets its own value.
	    return new UUID("35".hashCode(), ("" + Settings.Secure.getString(thisActivity.getContentResolver(), Settings.Secure.ANDROID_ID)).hashCode()).toString();
	}
	
	public static String getDeviceID()
    {
	        String deviceID = "no device id";
	        // Any exception, such as a missing phone permission or an unset thisActivity, leaves
	        // the result as "no device id". A null device id or SIM serial becomes the text "null"
	        // and is hashed as such.
	        try {
	                final TelephonyManager tm = (TelephonyManager) thisActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	     
	                final String tmDevice, tmSerial, androidId;
	                tmDevice = "" + tm.getDeviceId();
	                tmSerial = "" + tm.getSimSerialNumber();

	                androidId = "" + Settings.Secure.getString(thisActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	                // High bits come from the android id hash; low bits pack the device id hash
	                // into the upper 32 and the SIM serial hash below.
	                UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
	                // The 0xffffffffL mask keeps a negative SIM hash from sign-extending over the
	                // device-id half; hashes 1 and -1 give low bits 0x00000001ffffffff.
	                deviceID = deviceUuid.toString();
	        } 
	        catch(Exception e)
	        {
	        }

	        return deviceID;
    }
	
	public static String getIMEI()
	{
		// Returns "" when the id is null or any call throws, so the init string built in
		// onCallBack never contains null here.
		try {
		 	TelephonyManager tm = (TelephonyManager) thisActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();

            // 未获取READ_PHONE_STATE权限时可能为null
            if (imei != null)
				return imei;
				
		}
		catch(Exception e)
		{}

		return "";
	}
	/**
	 * @return 渠道号
	 */
	public String GetChannel() {
		// Queried from OneSDK on each call and used as the first field of the init string.
		return onesdk.callStringFunction("getSdkChannel");
	}

    /**
     * @return BaiduSDK子渠道
     */
    public String GetSubChannel() {
        // Queried from OneSDK on each call and used as the fourth field of the init string.
        return onesdk.callStringFunction("getSubSdkChannel");
    }


}
