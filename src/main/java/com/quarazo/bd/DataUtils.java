/*
 * Holds one lazily created, process-wide map of role fields, which the activity merges into
 * payment requests and submits as the role report. The values are fixed when the instance is
 * built, and roleId is copied from CustomUnityPlayerActivity.userId at that moment.
 */
package com.quarazo.bd;

import java.util.HashMap;
import java.util.Map;

public class DataUtils {
	private Map<String, String> mRoleInfo = null;	//角色信息，在调用SDK支付/角色信息提交接口时使用
	private Map<String, String> mProductionInfo = null; //游戏自己订单
	private static DataUtils instance;

	public static DataUtils getInstance() {
		if(instance == null)
		{
			instance = new DataUtils();
		}
		return instance;
	}
	
	public DataUtils() {
		initData();
	}
	
	//模拟一些角色信息
	private void initData(){
		mRoleInfo = new HashMap<String, String>();
		//roleId
		mRoleInfo.put("roleId", CustomUnityPlayerActivity.userId);
		//roleName
		mRoleInfo.put("roleName", "角色名称");
		//RoleLevel
		mRoleInfo.put("roleLevel", "10");
		mRoleInfo.put("roleCTime", "1382542569");
		//ServerID
		mRoleInfo.put("serverId", "0");
		//业务服ServerName
		mRoleInfo.put("serverName", "服务器名称");
		//提交数据类别
		mRoleInfo.put("type", "enterServer");
	}
	

	/**
	 * Returns the held map itself, so a change made by one caller is seen by every later caller.
	 */
	public Map<String, String> getRoleInfo() {
		return mRoleInfo;
	}


}
