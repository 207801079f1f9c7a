package com.baidu.mgame.onesdk.json;

import android.util.Log;

import com.baidu.mgame.onesdk.net.NConstants;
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
		// Tags not listed below leave res null, so callers must check for null.
		BaseResult res = null;
				if (NConstants.DEBUG) {
			Log.i("JsonHelper", " resData: " + resData);
		}
		// Each tag selects the parser that matches its request; 1002, 1004 and 1005 pass the body
		// through unchanged.
		switch(requestTag){
			case 1001:
				res = JSONParser.parseGetOrderId(resData); 
				break;
			case 1002: 
				res = JSONParser.buildSimpleResult(resData);
				break;
			case 1003:
				res = JSONParser.sessionVerification(resData);
				break;
			case 1004:
				res = JSONParser.buildSimpleResult(resData);
				break;
			case 1005:
				res = JSONParser.buildSimpleResult(resData);
				break;
			case 1006:
				res = JSONParser.parseGetOrderSign(resData);
				break;
			case 1007:
				res = JSONParser.parseGetParamsSign(resData);
				break;
			case 1008:
				res = JSONParser.parseGetPrivacyMsg(resData);
				break;
				default:
			break;
		}
		
		return res;
	}
}
