/*
 * Lazily built singleton that holds the role map the activity merges into payment requests and
 * submits through extendInfoSubmit. The map is filled once in the constructor: roleId is read from
 * CustomUnityPlayerActivity.userId at that moment, and every other entry is a fixed value.
 */
package com.pelviria.bridetra.jrtt;

import java.util.HashMap;
import java.util.Map;

//和游戏相关的数据
public class DataUtils {
    private static DataUtils instance;
    private Map<String, String> mRoleInfo = null;

    private Map<String, String> mProductionInfo = null;

    public DataUtils() {
        this.initData();
    }

    public static DataUtils getInstance() {
        if (instance == null) {
            instance = new DataUtils();
        }
        return instance;
    }

    private void initData() {
        mRoleInfo = new HashMap<String, String>();
        mRoleInfo.put("roleId", CustomUnityPlayerActivity.userId);// 此参数必传
        mRoleInfo.put("roleName", "角色名称");// 此参数必传
        mRoleInfo.put("roleLevel", "10");// 此参数必传
        mRoleInfo.put("roleCTime", "1382542569");// 此参数必传
        mRoleInfo.put("serverId", "0");// 此参数必传
        mRoleInfo.put("serverName","服务器名称");//此参数必传
        mRoleInfo.put("type", "enterServer");// 此参数必传, 必传枚举：
        // enterServer-进入游戏、levelUp-升级、createRole-创建角色

    }

    /**
     * Returns the live map itself rather than a copy, so a caller that changes it changes what
     * every later payment and submission sends.
     */
    public Map<String, String> getRoleInfo() {
        return mRoleInfo;
    }
}
