/*
 * Unity player activity that links the game to OneSDK. onCreate stores the instance in the static
 * thisActivity and starts OneSDK and push with this activity as listener. The lifecycle hooks call
 * super and then pass the same event to OneSDK. The public SDK_* methods move work onto the UI
 * thread and call a named OneSDK function only when isSupportFunction allows it. Every SDK outcome
 * comes back through onCallBack, which either reports to Unity through Unity3DCallback or starts
 * the next SDK call, such as login after init.
 */
package com.quarazo.bd;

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

/**
 * 融合结构
 * 以Unity为主导
 */
public class CustomUnityPlayerActivity extends UnityPlayerActivity implements OneSDKListener
{
	/**
	 * Set in onCreate and never cleared. getUniquePsuedoID dereferences it directly, while
	 * getDeviceID and getIMEI catch the resulting failure before onCreate and return their
	 * fallback.
	 */
	public static CustomUnityPlayerActivity thisActivity;

	public static CustomUnityPlayerActivity getContext() {
		return thisActivity;
	}

	public static final int BANNER_ID = 1050717;
	public static final int BLOCK_ID = 2050754;
	public static final int VIDEO_ID = 1050718;

	private boolean shownNow;
	private FrameLayout adBanner;
	/**
	 * Starts as "0" and is replaced by SDK_init. DataUtils copies it into roleId only once, when
	 * its singleton is first built, and the dataUtils field below triggers that as this activity
	 * is constructed.
	 */
	public static String userId ="0";
	PushManager push = PushManager.getInstance();
	OneSDK onesdk = OneSDK.getInstance();
	DataUtils dataUtils = DataUtils.getInstance();
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE =1;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		System.out.println("u3d : oncreate");

		// Set before initBaiDuSdk, so onCallBack, which calls getIMEI on INIT_SUCCESS, can use it
		// however soon init reports back.
		thisActivity = this;
        initBaiDuSdk();
	}

	/**
	 * Like every hook down to onConfigurationChanged, this calls the Activity version first and
	 * then passes the same event to OneSDK.
	 */
	@Override
	protected void onResume() {
		super.onResume();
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

	/**
	 * @see android.app.Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onesdk.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		onesdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * @see android.app.Activity#onConfigurationChanged(Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onesdk.onConfigurationChanged(newConfig);
	}

	private void initPause(){
	}
	/**
	 * 重写返回键点击事件
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
	public void ShowNotification(String ad_title, String ad_content,String ad_uri,long day)
	{
		Log.e("CALL SDK ShowNotification-----day==", "");
		System.out.println("CALL SDK ShowNotification-----day==" + day);
	}

	/**
	 * 显示各种后台提示信息
	 * @param fToast
	 */
	public void showToast(final String fToast) {
		// A Toast needs a thread with a Looper, so the call is posted to the UI thread, with
		// thisActivity as its context.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(thisActivity, fToast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	public void SDK_init(String ppID){
		Log.e("Unity onCreate--SDK_init","ppidset=");
		// Only the static field changes here; the role map already held by DataUtils keeps its
		// earlier roleId.
		userId = ppID;
	}

	public void initBaiDuSdk() {
        // The listener is set before init so that the INIT_SUCCESS result reaches onCallBack.
        onesdk.setListener(this);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("appKey", "YOUR_APP_KEY");
        properties.put("appSecret", "YOUR_APP_SECRET");
        properties.put("privateSecret", "YOUR_PRIVATE_SECRET");
        onesdk.init(this, properties);
        push.init(this, properties);
    }
	/**
	 * 调用登录接口
	 */
	public void SDK_doLogin()
	{
		Log.e("Unity SDK_doLogin 2 ", "");
		// Runs on the UI thread of UnityPlayer.currentActivity. If openLogin is unsupported,
		// nothing happens and Unity gets no login callback; otherwise the result comes back later
		// through onCallBack.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (onesdk.isSupportFunction("openLogin")) {
                    Map<String, Object> map = new HashMap<String,Object>();
                    map.put("extendInfo", "游戏扩展数据！");
                    onesdk.callFunction("openLogin",map);
                }
			}
		});
	}
	
	/**
	 * 用户支付接口
	 * @param price
	 * @param productId
	 * @param productName
	 * @param sdkOrderID
	 * @param extInfo
	 */
	public void SDK_doPayment(final String price, final String productId, final String productName,final String sdkOrderID, final String extInfo)
	{
			System.out.println("SDK_doPayment productId="+productId + " price="+price+" productName="+productName);

			// The order is built on the UI thread, and its outcome returns through onCallBack as a
			// Pay code for Unity.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("orderNo",sdkOrderID);
					params.put("money", price);
					params.put("productId", productId);
					params.put("productName", productName);
					params.put("productDesc", productName);
					// Each order is for one unit, and productDesc reuses productName.
					params.put("count", "1");
					params.put("productUnit", "份");
					params.put("extendInfo", extInfo);
					// The role fields are merged into the same map. Their keys (roleId, serverId
					// and the rest) do not overlap the order keys, so nothing is overwritten. If
					// pay is unsupported, the order is dropped and Unity gets no Pay callback.
					params.putAll(dataUtils.getRoleInfo());
                    if (onesdk.isSupportFunction("pay")) {
                        onesdk.callFunction("pay", params);
                    }
				}
			});
	}
	
	/**
	 * 查询支付结果
	 * @param orderNo
	 */
    public void SDK_QueryOrderDetail(final String orderNo){
		System.out.println("SDK_queryOrderDetail orderNo="+orderNo);

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// The key here is orderNumber, unlike the orderNo key used for payment.
				params.put("orderNumber",orderNo);
				if (onesdk.isSupportFunction("queryOrderDetail")) {
                    onesdk.callFunction("queryOrderDetail", params);
                }
			}
		});
    }

	/**
	 * 显示浮标
	 */
	public void SDK_CreateFloatWindow(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (onesdk.isSupportFunction("createFloatButton")) {
                    onesdk.callFunction("createFloatButton");
                }
			}
		});
	}


	/**
	 * 切换账号接口
	 */
	public void SDK_switchAccount()
	{
        // 供游戏暴露切换账号接口被调用
	    new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * 用户自定义退出接口
	 */
	public void SDK_exitSDK()
	{
		// The support check runs on the calling thread. When exitSDK is available, OneSDK handles
		// the exit, and an EXIT_GAME result later finishes this activity.
		System.out.println("SDK_exitSDK");
		// 在暴露的游戏退出按钮中调用此函数，SDK会根据当前环境判断是否弹出退出提示界面/退出游戏
		if(onesdk.isSupportFunction("exitSDK")){
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onesdk.callFunction("exitSDK");
                    }
                });
			}else{
				// Without exitSDK the process ends at once, and onPause, onStop and onDestroy do
				// not run.
				System.exit(0);
			}
	}
	
	private void exitGameDirectly(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				thisActivity.finish();
			}
		});
	}
	
	private void exitWithMigu(){
	}
		
	/**
	 * 提交角色信息
	 */
	public void SDK_SubmitGameInfoToSDK(String roleId,String roleName,String roleLevel,String serverId){

	}
	
	private void hideBanner()
	{
	}

		
	/**
	 * 获取插屏
	 */
	public void getBlockView(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				getBlockViewDemo();
			}
		});
	}


	public void getVideoViewDemo(){

	}
	/**
	 * 获取视频
	 */
	public void getVideoView(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				getVideoViewDemo();
			}
		});
	}


	/**
	 * 插屏视频请求DEMO
	 *
	 **/
	public void getBlockViewDemo() {
	}
	/**
	 * 视频请求DEMO
	 */
	public void showVideoView(){

	}

	/**
	 * 显示消息文本
	 */
	public void showMessage(final String message)
	{

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built on the UI thread with thisActivity as owner. The OK button has no listener
				// and only dismisses, and back also dismisses because the dialog is cancelable.
				new AlertDialog.Builder(thisActivity).setTitle("回调参数").setMessage(message).setCancelable(true).setPositiveButton("确定", null).show();
			}
		});
	}
	
	public void getADBanner(int index){
	}

	public void getADBannerDown(){
		
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onCallBack(int returnCode, String result) {
		// These are filled only by the two login-success cases.
		String uid = "";
		String token = "";
		// Codes not matched by any case are ignored.
		switch (returnCode) {
			case INIT_SUCCESS:// 初始化成功回调
				// Unity gets code 0 and five fields joined by |: channel, 1 or 0 for
				// queryOrderDetail support, 1 or 0 for exitSDK support, sub-channel, and IMEI
				// (empty if unreadable). For example, channel A with query supported, exit not,
				// sub-channel B and no IMEI gives A|1|0|B|.
				Unity3DCallback.doInitResultCallback(0,GetChannel()+"|"+(onesdk.isSupportFunction("queryOrderDetail")?1:0)+
						"|"+(onesdk.isSupportFunction("exitSDK")?1:0) + "|" + GetSubChannel() + "|" + getIMEI());
				// With a login step, the float button and role report wait for LOGIN_SUCCESS;
				// without one they run right after init.
				if (onesdk.isSupportFunction("openLogin")) {
                    Map<String, Object> map = new HashMap<String,Object>();
                    map.put("extendInfo", "游戏扩展数据！");
                    onesdk.callFunction("openLogin",map);
                }else{
					if (onesdk.isSupportFunction("createFloatButton")) {
						onesdk.callFunction("createFloatButton");
					}
					// 角色上报
					if (onesdk.isSupportFunction("extendInfoSubmit")) {
						onesdk.callFunction("extendInfoSubmit",dataUtils.getRoleInfo());
					}
				}
				break;
			// These codes are not reported to Unity.
			case INIT_FAIL:
			case PAYMENT_WAITING:

				break;
	
			case LOGIN_SUCCESS:// 登陆成功回调
				// Unity gets the success code only once uid and token are read; if parsing fails,
				// it is printed and, like a failed login, not reported.
				try {
					JSONObject json = new JSONObject(result);
					uid = json.getString("uid"); //用户uid，需要传给服务器
					token = json.getString("token"); //用户token，需要传给服务器
					Unity3DCallback.doLoginResultCallback(0, uid+"|"+token);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs after the try even when parsing failed, so the button and role report go
				// out although no login success reached Unity.
				if (onesdk.isSupportFunction("createFloatButton")) {
                    onesdk.callFunction("createFloatButton");
                }

				// 角色上报
                if (onesdk.isSupportFunction("extendInfoSubmit")) {
                    onesdk.callFunction("extendInfoSubmit",dataUtils.getRoleInfo());
                }
				break;
	
			// Login failure, cancel and every logout result are ignored, so Unity hears nothing
			// for them.
			case LOGIN_FAIL:
			case LOGIN_CANCEL:
			case LOGOUT_SUCCESS:
			case LOGOUT_FAIL:
			case LOGOUT_CANCEL:
				
				break;
	
            // Payload order is game|channel|oneSDK|extendInfo trade numbers; a field missing from
            // the JSON is left empty and the others are still read.
            case PAYMENT_SUCCESS:// 支付成功回调，解析失败时未取到的字段为空串
                String gametradeno = "";
                String channeltradeno = "";
                String onesdktradeno = "";
                String ext = "";
                try {
                    JSONObject json = new JSONObject(result);
                    gametradeno = json.optString("gameTradeNo");        //游戏订单号
                    channeltradeno = json.optString("channelTradeNo");    //渠道订单号
                    onesdktradeno = json.optString("oneSDKTradeNo");    //透传订单号，需要传给服务器
                    ext = json.optString("extendInfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A result that is not JSON at all still yields code 0, with all four fields empty
                // as "|||".
                Unity3DCallback.doPayCallback(0, gametradeno+"|"+channeltradeno+"|"+onesdktradeno+"|"+ext);
                break;

            // Pay codes sent to Unity are 0 success, 1 failure, 2 replacement, 3 cancel and 10
            // sync-order success. For every code except 0, the raw result string is passed through
            // unchanged.
            case REPLACEMENT_SUCCESS:
                try {
                    Unity3DCallback.doPayCallback(2, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
	
            case PAYMENT_FAIL:
            case PAYMENT_FAIL_GET_ORDERNO:
            case PAYMENT_FAIL_REPEAT:
            case PAYMENT_FAIL_UNKNOWN:
            // Code 39 is handled the same way as the named payment failures.
            case 39:
                try {
                    Unity3DCallback.doPayCallback(1, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case PAYMENT_CANCEL:
                try {
                    Unity3DCallback.doPayCallback(3, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case SYNCORDER_SUCCESS:
                Unity3DCallback.doPayCallback(10, result);
                break;

			// Both codes reopen login, this time without the extendInfo map.
			case USERINFO_VALID:
			case USERINFO_FAIL:
				onesdk.callFunction("openLogin");
				break;

			case USERINFO_SUCCESS:// 登陆成功回调，不创建浮标
				// Reports to Unity exactly as LOGIN_SUCCESS does, but skips the role report as
				// well.
				try {
					JSONObject json = new JSONObject(result);
					uid = json.getString("uid"); //用户uid，需要传给服务器
					token = json.getString("token"); //用户token，需要传给服务器
					Unity3DCallback.doLoginResultCallback(0, uid+"|"+token);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case PLATFORM_ENTER:
			case PLATFORM_ENTER_FAIL:
			case PLATFORM_BACK:

				break;
	
			case ACCOUNTSWITCH_SUCCESS:
				// This only reopens login; Unity learns the new uid and token only if a
				// login-success code follows.
				onesdk.callFunction("openLogin");
	
				break;

			case ACCOUNTSWITCH_FAIL:
			case ACCOUNTSWITCH_CANCEL:

				break;

			case EXIT_GAME:
				// This ends the exitSDK path: OneSDK reports EXIT_GAME and the activity finishes.
				finish();
				break;
		}
    }

	
	public static String getUniquePsuedoID() 
	{
		// The high 64 bits come from "35".hashCode(), 51*31+53 = 1634, so only the low half
		// depends on the device.
		String m_szDevIDShort = "35";
	    // A null ANDROID_ID becomes the text "null" through concatenation, so all such devices
	    // share one UUID.
	    String m_szAndroidID = "" + Settings.Secure.getString(thisActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	    // A fixed prefix and the device's android id, so each device gets its own UUID.
	    UUID uuid=new UUID(m_szDevIDShort.hashCode(), m_szAndroidID.hashCode());
	    return uuid.toString();
	} 
	
	public static String getDeviceID()
	{
		String m_DeviceID = "no device id";
		try
		{
			// Reading the device id and SIM serial needs phone-state permission; without it a
			// SecurityException is thrown and the catch returns the fallback text.
			final TelephonyManager tm = (TelephonyManager) thisActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice, tmSerial, androidId;
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();

			androidId = "" + Settings.Secure.getString(thisActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The low 64 bits put the device hash in the upper 32 and the SIM hash in the lower
			// 32. The mask stops a negative SIM hash from sign-extending over the device half: a
			// hash of -1 becomes 0x00000000FFFFFFFF instead of all ones.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
			m_DeviceID = deviceUuid.toString();
		}
		catch(Exception e)
		{
			m_DeviceID = "no device id";
		}
		return m_DeviceID;
	}

	/**
	 * Returns an empty string when the id is null or any call throws, including for a missing
	 * permission or a null thisActivity.
	 */
	public static String getIMEI(){
		String imei = "";
		try {
			TelephonyManager tm = (TelephonyManager) thisActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			if(id != null) {
				imei = id;
			}
		} catch (Exception e) {
			return  imei ;
		}
		return imei;
	}
	
	 /**
	  * Both channel names come from OneSDK and are used in the INIT_SUCCESS payload.
	  */
	 public String GetChannel()
	 {
		return onesdk.callStringFunction("getSdkChannel");
	 }
    public String GetSubChannel()
    {
        return onesdk.callStringFunction("getSubSdkChannel");
    }

    private void initAds(){
    }



}
