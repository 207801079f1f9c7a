/*
 * Chooses the JSONParser method for a response from the NetUtil request tag it came with. The send
 * order, crash upload and simple tags all wrap the raw text with code 0 and no parsing, while the
 * other tags parse a specific schema.
 */
package com.baidu.mgame.onesdk.json;

import android.util.Log;

import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.netresponse.BaseResult;

import org.json.JSONException;

/**
 * Json帮助类
 *
 */

public final class JsonHelper {
	
	/**
	 * 根据requestTag判断生成何种结果
	 * @param requestTag 
	 * @param resData
	 * @return
	 * @throws JSONException
	 */
	public static BaseResult parserWithTag(int requestTag, String resData) throws JSONException{
		BaseResult res = null;
				// In debug builds the whole response body is logged before parsing.
				if (NConstants.DEBUG) {
			Log.i("JsonHelper", " resData: " + resData);
		}
		switch(requestTag){
			case NetUtil.TAG_GET_ORDER_ID:
				res = JSONParser.parseGetOrderId(resData); 
				break;
			case NetUtil.TAG_SIMPLE: 
				res = JSONParser.buildSimpleResult(resData);
				break;
			case NetUtil.TAG_SESSION_VERIFICATION:
				res = JSONParser.sessionVerification(resData);
				break;
			case NetUtil.TAG_SEND_ORDER_INFO:
				res = JSONParser.buildSimpleResult(resData);
				break;
			case NetUtil.TAG_UPLOAD_CRASH:
				res = JSONParser.buildSimpleResult(resData);
				break;
			case NetUtil.TAG_ORDER_SIGN:
				res = JSONParser.parseGetOrderSign(resData);
				break;
			case NetUtil.TAG_PARAMS_SIGN:
				res = JSONParser.parseGetParamsSign(resData);
				break;
			case NetUtil.TAG_PRIVACY:
				res = JSONParser.parseGetPrivacyMsg(resData);
				break;
				// An unknown tag leaves res null, so callers must check for null before reading
				// the result.
				default:
			break;
		}
		
		return res;
	}
}
