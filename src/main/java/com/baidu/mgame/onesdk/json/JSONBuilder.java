/*
 * Builds JSON request bodies for the network layer. buildGetOrderId maps SDK parameter names to
 * server field names and fills defaults for some missing keys. buildSimpleRequest copies a string
 * map as it is, and buildUploadCrash returns the text of the log file chosen by FileStorage.
 */
package com.baidu.mgame.onesdk.json;

import android.content.Context;
import android.util.Log;

import com.baidu.mgame.onesdk.crash.FileStorage;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONBuilder {
	
	/**
	 * constructing the JSON string for generating order id request.
	 * @return JSON string
	 */
	public String buildGetOrderId(Map<String,String> params) {
		// Stays empty if any put throws, so callers get "" rather than null on failure.
		String res="";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("appid", params.get("gameKey"));
			jsonObj.put("appkey", params.get("appKey"));
			jsonObj.put("orderid", params.get("orderNo"));
			jsonObj.put("imei", params.get("imei"));
			Log.i("onesdk", "JSON_IMEI="+params.get("imei"));
			// A missing serverId is sent as cpsid "0" and a missing ext as ""; productcode and
			// channel are left out entirely when absent.
			if (params.containsKey("serverId")){
				jsonObj.put("cpsid",params.get("serverId"));
				Log.e("TAG",params.get("serverId"));
			} else {
				jsonObj.put("cpsid","0");
			}
			if (params.containsKey("ext")){
				jsonObj.put("ext",params.get("ext"));
				Log.e("TAG",params.get("ext"));
			} else {
				jsonObj.put("ext","");
			}
			if(params.containsKey("productcode")){
				jsonObj.put("productcode",params.get("productcode"));
			}
			// With org.json, put with a null value removes the key, so uid or token is simply
			// absent when userId or userToken is missing.
			jsonObj.put("uid",params.get("userId"));
			jsonObj.put("token",params.get("userToken"));
			if (params.containsKey("channel")){
				jsonObj.put("channel",params.get("channel"));
			}
			res=jsonObj.toString();
			// the request contains the user token, so only its length is logged
			Log.i("onesdk", "res.length="+res.length());
		} catch (JSONException e) {
			Log.i("onesdk", "JSONException="+e.getMessage());
			e.printStackTrace();
		}
		return res;
	}



	public String buildSimpleRequest(Map<String, String> params) {
		JSONObject job = new JSONObject();
		// Keys are copied unchanged, e.g. {a=1, b=x} becomes {"a":"1","b":"x"} in the map's
		// iteration order.
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> map = iterator.next();
			try {
				// A failing entry is skipped and the rest are still copied.
				job.put(map.getKey(), map.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return job.toString();
	}

	public String buildUploadCrash(Context mContext) {
		File logFile = FileStorage.getInstance(mContext).getUploadLogFile();
		return FileStorage.getInstance(mContext).readFile(logFile);
	}
}
