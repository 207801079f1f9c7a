/*
 * Collects a channel SDK's lifecycle events and turns them into statistics calls, and fetches H5
 * pages to show in dialogs. The constructor stores the wrapped OneSDKAbstract and its activity,
 * then at once fires event 14. Callers can build an event map with the static builders and pass it
 * to osLifeCallBack along with an integer event code. osLifeCallBack fills in channel and user id,
 * then picks a PointUtils or UmengModel call for that code. The three H5 methods post channel, app
 * key and version data to a server, then open any returned URL in a web-view dialog.
 */
package com.baidu.mgame.onesdk;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mgame.onesdk.certification.AddictionHandler;
import com.baidu.mgame.onesdk.model.UmengModel;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.netresponse.BaseResult;
import com.baidu.mgame.onesdk.utils.ConfigUtils;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.PointUtils;
import com.baidu.mgame.onesdk.utils.PopUpUtil;
import com.baidu.mgame.onesdk.utils.UtilTool;
import com.baidu.mgame.onesdk.utils.ViewUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道封装管理类
 *
 */
public class OneSDKManager {
    
    /**
     * 事件ID
     */
    public static final String EVENT_ID = "eventId";
    
    /**
     * 用户ID
     */
    public static final String USER_ID = "userId";
    
    /**
     * 渠道号
     */
    public static final String CHANNEL = "channel";
    
    /**
     * 订单ID
     */
    public static final String ORDER_NUMBER = "orderNumber";
    
    /**
     * 价格
     */
    public static final String MONEY = "money";
    
    /**
     * 渠道key
     */
    public static final String GAME_KEY = "gameKey";
    
    /**
     * 商品名
     */
    public static final String PRODUCT_NAME = "productName";
    
    /**
     * 登录的token
     */
    public static final String TOKEN = "token";
    
    /**
     * 错误码
     */
    public static final String ERROR_CODE = "errorCode";
    
    /**
     * 错误信息
     */
    public static final String ERROR_MSG = "errorMsg";
    
    /**
     * The wrapped channel SDK; channel, version, app key and callbacks are all read from it.
     */
    private OneSDKAbstract mOneSDK;    
	/**
	 * Taken from mOneSDK.activity at construction; used for device id, config, version info and
	 * dialogs.
	 */
	private Activity mActivity;

    public OneSDKManager(OneSDKAbstract mOneSDK){
    	this.mOneSDK = mOneSDK;
		// mActivity must be set before the callback below, because a map without a user id falls
		// back to the device id read from this activity.
		this.mActivity = mOneSDK.activity;
    	// Code 14 sends the "deviceActive" statistic, so each new manager reports one activation.
    	osLifeCallBack(14, new HashMap<String, Object>());
    }

    /**
     * 您可以在您的某个Activity的onPause接口中，调用onesdk的该接口
     */
    public void onPause(){
    }
    
    /**
     * 您可以在您的某个Activity的onResume接口中，调用onesdk的该接口
     */
    public void onResume(){
    	
    }
    
    /**
     * 您可以在您的某个Activity的onStop接口中，调用onesdk的该接口
     */
    public void onStop(){
    }
    
    /**
     * Writes back into the caller's map: CHANNEL is always set, and USER_ID is added when missing
     * or empty. The order number, money, error message and game key must be Strings if present.
     * Absent values become "" or 0 before the switch picks the statistic for eventId; unlisted
     * codes do nothing beyond filling the map.
     */
    public void osLifeCallBack(int eventId, Map<String,Object> data){
    	data.put(CHANNEL, getSDKChannel());
    	String orderNumber = "";
        String sdkKey = "";
        if(data.containsKey(ORDER_NUMBER)){
        	orderNumber = (String)data.get(ORDER_NUMBER);
        }
        String money = "";
        if(data.containsKey(MONEY)){
        	money = (String)data.get(MONEY);
        }
        
        String userId;
        // A null or empty user id is replaced by the device id, so later statistics always carry
        // some user id.
        if(data.get(USER_ID) != null && !"".equals(data.get(USER_ID))){
        	userId = (String)data.get(USER_ID);
        }else{
        	userId = UtilTool.getDeviceId(mActivity);
        	data.put(USER_ID, userId);
        }
        
        // Stays 0 when the key is missing or holds any type other than Integer or String; a String
        // must hold a decimal integer, since Integer.parseInt is applied to it.
        int errorCode = 0;
        if(data.containsKey(ERROR_CODE)){
        	if(data.get(ERROR_CODE) instanceof Integer){
        		errorCode = (Integer)data.get(ERROR_CODE);
        	}else if(data.get(ERROR_CODE) instanceof String){
        		errorCode = Integer.parseInt((String)data.get(ERROR_CODE));
        	}
        }
        
        String errorMsg = "";
        if(data.containsKey(ERROR_MSG)){
        	errorMsg = (String)data.get(ERROR_MSG);
        }
        
    	switch (eventId) {
    	// 初始化时执行
    	case 14:
    		PointUtils.dataStatistics(mOneSDK, "deviceActive");
			break;
    		// 开始登陆
    	case 5: 
    		PointUtils.dataStatistics(mOneSDK, "loginbeg");
    		// Login start also reloads configuration from the local file, before any login result
    		// arrives.
    		ConfigUtils.initConfigFromLocalFile(mActivity);
    		break;
    		// 取消登陆
    	case 6: 
    		// Login cancel and trigger are sent with an empty user id, since no user is known yet.
    		PointUtils.dataStatistics(mOneSDK, "LoginCancel", "");
    		break;
    		// 登陆触发
    	case 7: 
    		PointUtils.dataStatistics(mOneSDK, "LoginTrigger", "");
    		break;
    		//登陆渠道回调失败
    	case 8: 
    		PointUtils.dataStatistics(mOneSDK, "LoginChannelFailed", "", errorCode, errorMsg);
    		break;
    		// 登陆onesdk失败
    	case 10: 
    		PointUtils.dataStatistics(mOneSDK, "LoginOnesdkFailed", "", errorCode, errorMsg);
    		break;
    		// 登陆成功
    	case 1: 
    		UmengModel.getInstance().setMonitorLogin(mActivity,data);
    		PointUtils.dataStatistics(mOneSDK, "loginend", userId);
    		break;
    		// 发起支付
    	case 11: 
    		PointUtils.dataStatistics(mOneSDK, "PayTrigger", userId);
    		break;
    		// 取消支付
    	case 12: 
    		PointUtils.dataStatistics(mOneSDK, "PayCancel", userId);
    		break;
    		// 支付渠道回调失败
    	case 13: 
    		PointUtils.dataStatistics(mOneSDK, "PayChannelFail", userId, errorCode, errorMsg);
    		break;
    		// 支付onesdk失败
    	case 9: 
    		PointUtils.dataStatistics(mOneSDK, "PayOnesdkFail", userId, errorCode, errorMsg);
    		break;
    		// 支付成功
    	case 3: 
    		UmengModel.getInstance().setMonitorPaySuccess(mActivity,data);
    		PointUtils.dataStatistics(mOneSDK, "PaySuccess", userId);
    		break;
    		// 同步订单
    	case 2: 
    		// Order sync sends error code 0 and puts a JSON text in the message slot: money "6",
    		// game key "k" and order "A1" give an object with money "6", channelKey "k" and
    		// cpOrderNo "A1".
    		UmengModel.getInstance().setMonitorOrder(mActivity,data);
    		sdkKey = (String)data.get(GAME_KEY);
    		JSONObject obj = new JSONObject();
			try {
				obj.put("money", money);
				obj.put("channelKey", sdkKey);
				obj.put("cpOrderNo", orderNumber);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		PointUtils.dataStatistics(mOneSDK, "PaySyncOrder", userId, 0, obj.toString());
    		break;
    		// 应用退出
    	case 4:
    		// App exit only reaches UmengModel; no PointUtils statistic is sent.
    		UmengModel.getInstance().setKillProcess(mActivity);
    		break;
    	default:
    		break;
    	}
    }
    
    
    public void onDestroy(){
        // Stops the AddictionHandler obtained for the main looper.
        AddictionHandler.getInstance(Looper.getMainLooper()).stopHandler();
    }
    
    /**
     * @return 渠道号
     */
    public String getSDKChannel(){
        return mOneSDK.getSdkChannel();
    }

    /**
     * @return 子渠道号
     */
    public String getSubSDKChannel(){
        return mOneSDK.getSubSdkChannel();
    }

    public String getSDKVersion(){
    	return mOneSDK.getSdkVersion();
    }
    
    public String getAppKey(){
    	// Read from the SDK's data map under "appKey" and cast, so that entry must be a String or
    	// absent.
    	return (String)mOneSDK.data.get("appKey");
    }
    
    /**
     * 根据事件id，生成对应的map数据
     * @param eventId 事件id
     * @return 生成对应的map数据
     */
    public static Map<String, Object> buildEventMap(String eventId){
    	// The event id here is a String key for the map; it is separate from the int code
    	// osLifeCallBack switches on.
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put(EVENT_ID, eventId);
    	return map;
    }

    /**
     * 生成登录相关事件的map
     * @param eventId 事件id
     * @param params 事件相关参数
     */
    public static Map<String, Object> buildLoginChannelMap(String eventId, String... params){
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(EVENT_ID, eventId);
        switch (eventId){
            case "Login_channel_fail":
            case "Login_onesdk_fail":
                map.put(ERROR_CODE, params[0]);
                map.put(ERROR_MSG, params[1]);
                break;
            case "Login":
                map.put(USER_ID, params[0]);
                // The token stored is UtilTool.getMD5Str applied to params[1], not the raw token.
                map.put(TOKEN, UtilTool.getMD5Str(params[1]));
                break;
            default:
                break;
        }
        return map;
    }
    
    /**
     * 生成支付相关事件的map
     * @param eventId 事件id
     * @param params 事件相关参数
     * */
    public static Map<String, Object> buildPayChannelMap(String eventId, String... params){
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(EVENT_ID, eventId);
        switch (eventId){
            case "shopping_sync":
                map.put(USER_ID, params[0]);
                map.put(ORDER_NUMBER, params[1]);
                map.put(MONEY, params[2]);
                map.put(GAME_KEY, params[3]);
                // The product name is added only when exactly five params are given; six or more
                // leave it out.
                if (params.length == 5){
                    map.put(PRODUCT_NAME, params[4]);
                }
                break;
            case "Pay_cancel":
            case "shopping_begin":
                map.put(USER_ID, params[0]);
                break;
            case "Pay_channel_fail":
            case "Pay_onesdk_fail":
                map.put(USER_ID, params[0]);
                map.put(ERROR_CODE, params[1]);
                map.put(ERROR_MSG, params[2]);
                break;
            case "shopping":
                map.put(USER_ID, params[0]);
                map.put(ORDER_NUMBER, params[1]);
                map.put(MONEY, params[2]);
                // As with sync, only exactly four params add the product name.
                if (params.length == 4){
                    map.put(PRODUCT_NAME, params[3]);
                }
                break;
            default:
                break;
        }
        return map;
    }

    /**
     * Asks the server for an H5 page to show before login; nothing is reported to the caller on
     * any outcome.
     */
    public void loadingH5webBeforeLogin(){
    	HashMap<String, String> pramas = new HashMap<String, String>();
        pramas.put("channelName", getSDKChannel());
        pramas.put("subChannel", getSubSDKChannel());
        pramas.put("onesdkAppkey", getAppKey());
        pramas.put("versionCode", UtilTool.getVerCode(mActivity));
        pramas.put("versionName", UtilTool.getVerName(mActivity));
        NetUtil.getInstance()
        .requestSimpleDataFromServer(NConstants.getShowH5BeforeLogin_Url, pramas, new NetUtil.IRequestListener() {
			
			@Override
			public void onRequestSuccess(BaseResult result) {
				LogUtils.d("onesdk", "0:requestH5webUrlResult response:"+result.getmContent());
				try {
					JSONObject jsonObj = new JSONObject(result.getmContent());
					// optInt gives 0 when "id" or "frequency" is missing or not numeric.
					int id = jsonObj.optInt("id");
					int frequency = jsonObj.optInt("frequency");
					String url = jsonObj.optString("url");
					// The popup opens only for a non-empty URL that PopUpUtil.checkShowPopup
					// allows for this id and frequency. The show is recorded with the current time
					// first, so the next check sees it.
					if(!TextUtils.isEmpty(url)&&PopUpUtil.checkShowPopup(mActivity, PopUpUtil.H5BEFOREPOPUP_TYPE, id, frequency)){
						PopUpUtil.pushH5BeforePopup(mActivity, id, System.currentTimeMillis(), frequency);
						ViewUtils.showH5WebViewDialog(mActivity, url);
					}
				} catch (Exception e) {
					// Bad JSON is only printed; no dialog opens.
					e.printStackTrace();
				}					
				
			}
			
			@Override
			public void onRequestError(int requestType, int errorCode, String message) {
				LogUtils.d("onesdk", "requestH5webUrlResult errorCode:"+errorCode+" msg:"+message);
			}
		});
    }
    
    
    /**
     * Same flow as the before-login request, but sends the user id and uses the after-login URL
     * and popup type, so the two popups keep separate records.
     */
    public void loadingH5webAfterLogin(String userId){
    	HashMap<String, String> pramas = new HashMap<String, String>();
        pramas.put("userId", userId);
        pramas.put("channelName", getSDKChannel());
        pramas.put("subChannel", getSubSDKChannel());
        pramas.put("onesdkAppkey", getAppKey());
        pramas.put("versionCode", UtilTool.getVerCode(mActivity));
        pramas.put("versionName", UtilTool.getVerName(mActivity));
        NetUtil.getInstance()
        .requestSimpleDataFromServer(NConstants.getShowH5AfterLogin_Url, pramas, new NetUtil.IRequestListener() {
			
			@Override
			public void onRequestSuccess(BaseResult result) {
				LogUtils.d("onesdk", "0:requestH5webUrlResult response:"+result.getmContent());
				try {
					JSONObject jsonObj = new JSONObject(result.getmContent());
					int id = jsonObj.optInt("id");
					int frequency = jsonObj.optInt("frequency");
					String url = jsonObj.optString("url");
					if(!TextUtils.isEmpty(url)&&PopUpUtil.checkShowPopup(mActivity, PopUpUtil.H5AFTERPOPUP_TYPE, id, frequency)){
						PopUpUtil.pushH5AfterPopup(mActivity, id, System.currentTimeMillis(), frequency);
						ViewUtils.showH5WebViewDialog(mActivity, url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}					
				
			}
			
			@Override
			public void onRequestError(int requestType, int errorCode, String message) {
				LogUtils.d("onesdk", "requestH5webUrlResult errorCode:"+errorCode+" msg:"+message);
			}
		});
    }
    
    //CP接入方式，供CP主动调用
    public void loadingH5web(String userId){
    	HashMap<String, String> pramas = new HashMap<String, String>();
        pramas.put("userId", userId);
        pramas.put("channelName", getSDKChannel());
        pramas.put("subChannel", getSubSDKChannel());
        pramas.put("onesdkAppkey", getAppKey());
        pramas.put("versionCode", UtilTool.getVerCode(mActivity));
        pramas.put("versionName", UtilTool.getVerName(mActivity));
        // Platform, locale and device id are sent only by this variant.
        pramas.put("platform", "android");//平台
        pramas.put("language", Locale.getDefault().toString());//当前语言
        pramas.put("device", UtilTool.getDeviceId(mActivity));//设备id

        NetUtil.getInstance()
        .requestSimpleDataFromServer(NConstants.getShowH5ForCP_Url, pramas, new NetUtil.IRequestListener() {
			
			@Override
			public void onRequestSuccess(BaseResult result) {
				LogUtils.d("onesdk", "0:requestH5webUrlResult response:"+result.getmContent());
				try {
					JSONObject jsonObj = new JSONObject(result.getmContent());
					jsonObj.optInt("id");
					jsonObj.optInt("frequency");
					String url = jsonObj.optString("url");
					if(!TextUtils.isEmpty(url)){
						// Passes mOneSDK so the dialog can reach the SDK's callbacks.
						ViewUtils.CPshowH5WebViewDialog(mActivity, url, mOneSDK);
					}else{
						// An empty or missing "url" is reported as "h5Url=null".
						mOneSDK.onCallBack(110, "h5Url=null");
					}
				} catch (Exception e) {
					e.printStackTrace();
					mOneSDK.onCallBack(110, "loadingH5web JsonException");
				}					
				
			}
			
			@Override
			public void onRequestError(int requestType, int errorCode, String message) {
				LogUtils.d("onesdk", "requestH5webUrlResult errorCode:"+errorCode+" msg:"+message);
				mOneSDK.onCallBack(110, "loadingH5web fail:"+message);
			}
		});
    }
}
