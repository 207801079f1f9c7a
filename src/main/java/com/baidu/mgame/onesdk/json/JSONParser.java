/*
 * Turns server response strings into BaseResult objects. Order id, order sign, params sign and
 * privacy parsers share one schema: "errno" becomes the code and "errmsg" the content, and payload
 * fields are read only when errno is 0. sessionVerification reads a different schema and repacks
 * user fields into a JSON string. buildSimpleResult wraps raw text without parsing.
 */
package com.baidu.mgame.onesdk.json;

import com.baidu.mgame.onesdk.model.RequestResultGetOrderId;
import com.baidu.mgame.onesdk.model.RequestResultGetOrderSign;
import com.baidu.mgame.onesdk.model.RequestResultGetParamsSign;
import com.baidu.mgame.onesdk.model.RequestResultGetPrivacyMsg;
import com.baidu.mgame.onesdk.netresponse.BaseResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析类
 *
 */
public class JSONParser {

	 public static BaseResult parseGetOrderId(String resData) {
		 // The result is created before parsing, so on a JSONException the method returns a partly
		 // filled object, not null.
		 RequestResultGetOrderId result = null; 
	    	try {
				result=new RequestResultGetOrderId();		
				JSONObject jsonObj = new JSONObject(resData);
				// getInt and getString throw when the key is missing, which leaves code and
				// content unset in the returned result.
				int errorcode = jsonObj.getInt("errno");
				final String errorStr = jsonObj.getString("errmsg");
				result.setmCode(errorcode);
				result.setmContent(errorStr);
				// Example: {"errno":0,"errmsg":"ok","orderid":"A1"} gives code 0, content "ok" and
				// orderId "A1"; with errno 5 the orderid is ignored.
				if(errorcode == 0) {
					final String JSON_ORDERID = "orderid";
					if(jsonObj.has(JSON_ORDERID)) {
						String orderId = jsonObj.optString(JSON_ORDERID);
						result.setOrderId(orderId);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 return result;
	    }

		public static BaseResult parseGetOrderSign(String resData) {
			RequestResultGetOrderSign result = null;
			try {
				result=new RequestResultGetOrderSign();
				JSONObject jsonObj = new JSONObject(resData);
				int errorcode = jsonObj.getInt("errno");
				final String errorStr = jsonObj.getString("errmsg");
				result.setmCode(errorcode);
				result.setmContent(errorStr);
				if(errorcode == 0) {
					final String JSON_ORDERSIGN = "orderSign";
					if(jsonObj.has(JSON_ORDERSIGN)) {
						String orderSign = jsonObj.optString(JSON_ORDERSIGN);
						result.setOrderSign(orderSign);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		public static BaseResult parseGetParamsSign(String resData) {
			RequestResultGetParamsSign result = null;
			try {
				result=new RequestResultGetParamsSign();
				JSONObject jsonObj = new JSONObject(resData);
				int errorcode = jsonObj.getInt("errno");
				final String errorStr = jsonObj.getString("errmsg");
				result.setmCode(errorcode);
				result.setmContent(errorStr);
				if(errorcode == 0) {
					// Reads the "loginParams" field into setLoginParams.
					final String JSON_ORDERSIGN = "loginParams";
					if(jsonObj.has(JSON_ORDERSIGN)) {
						String paramsSign = jsonObj.optString(JSON_ORDERSIGN);
						result.setLoginParams(paramsSign);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		public static BaseResult sessionVerification(String resData) {
			 // Unlike the other parsers this one reads "errcode", "code" and "errMsg", and the
			 // success path needs both codes to be 0.
			 BaseResult result = new BaseResult();	
			 
			try {
				JSONObject jsonObj = new JSONObject(resData);				
				int errorcode = jsonObj.getInt("errcode");
				int sessionCode = jsonObj.getInt("code");
				final String errmsg = jsonObj.getString("errMsg");
				if((errorcode==0)&&(sessionCode==0)){
					JSONObject userinfo=new JSONObject();	
				// If both codes are 0 but "userinfo" is absent, neither code nor content is set
				// and the result keeps its defaults.
				if(jsonObj.has("userinfo")){
					result.setmCode(errorcode);
					// From here jsonObj is the nested object; id is renamed to uid and tokenMd5 to
					// tokenmd5, and the other fields keep their names.
					jsonObj=jsonObj.getJSONObject("userinfo");
					if (jsonObj.has("id")) {
						userinfo.put("uid", jsonObj.getString("id"));
					}
					if (jsonObj.has("token")) {
						userinfo.put("token", jsonObj.getString("token"));
					}
					if (jsonObj.has("name")) {
						userinfo.put("name", jsonObj.getString("name"));
					}
					if (jsonObj.has("nick")) {
						userinfo.put("nick", jsonObj.getString("nick"));
					}
					if (jsonObj.has("avator")) {
						userinfo.put("avator", jsonObj.getString("avator"));
					}
					if (jsonObj.has("sex")) {
						userinfo.put("sex", jsonObj.getString("sex"));
					}
					if (jsonObj.has("area")) {
						userinfo.put("area", jsonObj.getString("area"));
					}
					if (jsonObj.has("tokenMd5")){
						userinfo.put("tokenmd5", jsonObj.getString("tokenMd5"));
					}
					if (jsonObj.has("expiresin")){
						userinfo.put("expiresin", jsonObj.getString("expiresin"));
					}
					if (jsonObj.has("refrestoken")){
						userinfo.put("refrestoken", jsonObj.getString("refrestoken"));
					}
					// The content is a JSON string holding only the user fields that were present.
					result.setmContent(userinfo.toString());					
				}
					
				}else {
					result.setmCode(errorcode);
					result.setmContent(errmsg);
					
				}
								
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			   return result;
		 }

		/**
		 * 返回获取隐私号信息
		 * @param resData
		 * @return
		 */
		public static BaseResult parseGetPrivacyMsg(String resData) {
			RequestResultGetPrivacyMsg result = null;
			try {
				result=new RequestResultGetPrivacyMsg();
				JSONObject jsonObj = new JSONObject(resData);
				int errorcode = jsonObj.getInt("errno");
				final String errorStr = jsonObj.getString("errmsg");
				result.setmCode(errorcode);
				result.setmContent(errorStr);
				if(errorcode == 0) {
					final String JSON_ISOPEN = "is_open";
					final String JSON_TITLE = "title";
					final String JSON_CONTENT = "content";
					final String JSON_URL = "url";
					String isOpen = jsonObj.optString(JSON_ISOPEN);
					result.setIs_open(isOpen);
					// is_open is always stored; title, content and url are filled only when it is
					// exactly "1", so "0" or any other value leaves them unset.
					if(!"0".equals(isOpen)){
						if("1".equals(isOpen)) {
							String title = jsonObj.optString(JSON_TITLE);
							String content = jsonObj.optString(JSON_CONTENT);
							String url = jsonObj.optString(JSON_URL);
							result.setTitle(title);
							result.setContent(content);
							result.setUrl(url);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * 解析简单结果
		 * @param resData
		 * @return
		 */
		public static BaseResult buildSimpleResult(String resData) {
			 BaseResult result = new BaseResult();
			 // The code is always 0 whatever the text says; callers must inspect the content
			 // themselves.
			 result.setmCode(0);
			 result.setmContent(resData);
			 return result;
		 }
}
