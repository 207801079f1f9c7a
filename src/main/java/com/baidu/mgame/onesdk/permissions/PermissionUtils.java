/*
 * Keeps the SDK's runtime-permission flow in static state: the registered Activity, the required
 * and optional permission lists, and the list of denied permissions. A caller first runs
 * getInstance, then a two-argument check, then requestPermission, and then forwards the system
 * result and the settings-screen result to the two result methods. On success the listener is
 * notified and all static state is cleared. A stored preference flag marks the first launch. On
 * that launch both required and optional permissions are checked and requested; on later launches
 * only the required ones are handled. getPermissionMsg turns denied permissions into one bullet
 * line per group label for the settings prompt.
 */
package com.baidu.mgame.onesdk.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.baidu.mgame.onesdk.privacy.PrivacyDialog;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.UtilTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 文件描述：运行时权限处理
 */

public class PermissionUtils {

    //用户首次设置过权限标识
    private final static String preferencesKey = "checkedPermission";
    // 所需的全部权限（必要）
    private static ArrayList<String> mustPerList = new ArrayList<>();
    // 所需的全部权限（非必要）
    private static ArrayList<String> normalPerList = new ArrayList<>();
    // 被拒绝的权限
    private static ArrayList<String> denyList = new ArrayList<>();
    // 所需的全部权限，包括必要的和非必要的
    private static ArrayList<String> allPerList = new ArrayList<>();
    // 权限通知
    private static OnRequestResultNotifyListener mListener;

    /**
     * Used for every check, request, preference read and prompt. getInstance sets it and
     * destroyData resets it to null, after which checkPermissionAllGranted reports true without
     * checking.
     */
    private static Activity mActivity;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult acts only on results that carry
     * this same code.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;
    /**
     * Maps each group of permission names to the label shown to the user. Keys are whole lists, so
     * a single name is found by scanning every key list, not by hashing.
     */
    private static HashMap<ArrayList<String>, String> map;

    /**
     * @param activity 上下文
     */
    public static void getInstance(Activity activity) {
        // Must run before the other methods: the preference reads, checks and requests all use
        // this Activity, and getPermissionMsg needs the table built next.
        mActivity = activity;
        initData();
    }

    /**
     * 初始化数据，动态权限，用来弹窗显示用
     */
    private static void initData() {

        // A new table is built on each call, so calling getInstance again replaces the previous
        // one.
        map = new HashMap<>();

        ArrayList<String> storageList = new ArrayList<>();
        storageList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        storageList.add("android.permission.READ_EXTERNAL_STORAGE");
        map.put(storageList, "存储");

        ArrayList<String> phoneList = new ArrayList<>();
        phoneList.add("android.permission.READ_PHONE_STATE");
        phoneList.add("android.permission.CALL_PHONE");
        phoneList.add("android.permission.READ_CALL_LOG");
        phoneList.add("android.permission.WRITE_CALL_LOG");
        phoneList.add("com.android.voicemail.permission.ADD_VOICEMAIL");
        phoneList.add("android.permission.USE_SIP");
        phoneList.add("android.permission.PROCESS_OUTGOING_CALLS");
        map.put(phoneList, "获取手机号码、IMEI、IMSI权限");

        ArrayList<String> locationList = new ArrayList<>();
        locationList.add("android.permission.ACCESS_FINE_LOCATION");
        locationList.add("android.permission.ACCESS_COARSE_LOCATION");
        map.put(locationList, "获取地理位置");

        ArrayList<String> audioList = new ArrayList<>();
        audioList.add("android.permission.RECORD_AUDIO");
        map.put(audioList, "麦克风");

        ArrayList<String> sensorList = new ArrayList<>();
        sensorList.add("android.permission.BODY_SENSORS");
        map.put(sensorList, "传感器");

        ArrayList<String> smsList = new ArrayList<>();
        smsList.add("android.permission.SEND_SMS");
        smsList.add("android.permission.RECEIVE_SMS");
        smsList.add("android.permission.READ_SMS");
        smsList.add("android.permission.RECEIVE_WAP_PUSH");
        smsList.add("android.permission.RECEIVE_MMS");
        map.put(smsList, "发送短信");

        ArrayList<String> contactsList = new ArrayList<>();
        contactsList.add("android.permission.READ_CONTACTS");
        contactsList.add("android.permission.WRITE_CONTACTS");
        contactsList.add("android.permission.GET_ACCOUNTS");
        map.put(contactsList, "读取联系人");

    }

    /**
     * 检查权限：是否已经全部通过
     */
    public static boolean checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 6.0以下直接返回true
            return true;
        } else {
            // 检查是否所有权限都允许
            return checkPermissionAllGranted(mustPerList);
        }
    }

    /**
     * 检查权限：是否已经全部通过
     *
     * @param mustPerList 必要权限
     * @param perList     非必要权限
     */
    public static boolean checkPermission(ArrayList<String> mustPerList, ArrayList<String> perList) {

        PermissionUtils.mustPerList = mustPerList;
        PermissionUtils.normalPerList = perList;

        // An empty value means requestPermission has not yet stored its first-launch flag; only in
        // that case are optional permissions included.
        if (TextUtils.isEmpty(UtilTool.getPreferencesData(mActivity, preferencesKey))) {
            // 首次启动
            allPerList.addAll(PermissionUtils.mustPerList);
            // allPerList is the array requestPermission sends on first launch, so this call has to
            // come before it.
            allPerList.addAll(PermissionUtils.normalPerList);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // 6.0以下直接返回true
                return true;
            } else {
                // 检查是否所有权限都允许
                return checkPermissionAllGranted(allPerList);
            }
        } else {
            // After the first launch optional permissions no longer count; only the stored
            // required list decides the result.
            return checkPermission();
        }

    }

    /**
     * 检查权限：是否已经全部通过
     *
     * @param mustPerList 必要权限
     * @param perList     非必要权限
     */
    public static boolean checkPermission2(ArrayList<String> mustPerList, ArrayList<String> perList) {

        // Behaves like checkPermission(list, list) on first launch. Once the flag is stored it
        // skips every check and returns true at the end.
        PermissionUtils.mustPerList = mustPerList;
        PermissionUtils.normalPerList = perList;

        if (TextUtils.isEmpty(UtilTool.getPreferencesData(mActivity, preferencesKey))) {
            // 首次启动
            allPerList.addAll(PermissionUtils.mustPerList);
            allPerList.addAll(PermissionUtils.normalPerList);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // 6.0以下直接返回true
                return true;
            } else {
                // 检查是否所有权限都允许
                return checkPermissionAllGranted(allPerList);
            }
        }

        return true;
    }

    /**
     * 检查权限：权限是否全部同意
     */
    private static boolean checkPermissionAllGranted(ArrayList<String> checkPermission) {
        boolean isAllGranted = true;
        // With no Activity there is nothing to check against, and after destroyData both fields
        // are null; either case counts as granted.
        if (mActivity == null || denyList == null) {
            return true;
        }

        // 清空数据
        denyList.clear();
        // 遍历每一个申请的权限，把没有通过的权限放在集合里
        for (String permission : checkPermission) {
            // Each name is tested on its own, so denyList ends up with every missing one. For
            // example, checking [READ_PHONE_STATE, ACCESS_FINE_LOCATION] with only location
            // granted returns false and leaves READ_PHONE_STATE in denyList.
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                // 有权限没有被授予，记为未全部通过
                isAllGranted = false;
                denyList.add(permission);
            }
        }
        return isAllGranted;
    }

    /**
     * 请求权限
     */
    public static void requestPermission() {
        LogUtils.i("onesdk", "in requestPermission");
        // The flag is saved before the request is sent, so every later call here and in the checks
        // takes the required-only path whatever the user answers.
        if (TextUtils.isEmpty(UtilTool.getPreferencesData(mActivity, preferencesKey))) {
            // 首次启动
            UtilTool.savePreferencesData(mActivity, preferencesKey, "true");
            // 进行权限请求
            ActivityCompat.requestPermissions(mActivity,
                    allPerList.toArray(new String[allPerList.size()]),
                    MY_PERMISSION_REQUEST_CODE);
        } else {
            // 进行权限请求（必要权限）
            ActivityCompat.requestPermissions(mActivity,
                    mustPerList.toArray(new String[mustPerList.size()]),
                    MY_PERMISSION_REQUEST_CODE);

        }
    }

    /**
     * 显示缺失权限提示
     */
    public static void openAppDetails(ArrayList<String> showMsgList) {
        // The prompt text lists the group labels of the given permissions; it is used while
        // required permissions stay denied.
        new AppSettingsDialog.Builder(mActivity)
                .setRationale(getPermissionMsg(showMsgList))
                .build()
                .show();
    }

    /**
     * 生成权限说明文字
     */
    public static String getPermissionMsg(ArrayList<String> listAll) {
        StringBuilder stringBuilder = new StringBuilder();
        Set<String> set = new HashSet<>();
        // For each name, every group list is scanned and the labels of matching groups go into a
        // set. Denying both READ_SMS and SEND_SMS therefore gives a single line "● 发送短信", and
        // names found in no group add nothing.
        for (String singlePermission : listAll) {
            Iterator<ArrayList<String>> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<String> list = iterator.next();
                if (list.contains(singlePermission)) {
                    set.add(map.get(list));
                }
            }
        }
        // The labels come from a HashSet, so line order is not fixed; an empty set yields an empty
        // string.
        for (String s : set) {
            stringBuilder.append("● " + s);
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * 请求权限结果
     *
     * @param requestCode  请求码
     * @param permissions  请求的权限集合
     * @param grantResults 权限请求结果集合
     * @param notifyListener 通知监听
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, OnRequestResultNotifyListener notifyListener) {
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            // Kept so that onActivityResult can notify the same listener after the user comes
            // back.
            mListener = notifyListener;
            boolean isAllGranted = true;

            // 清空数据
            denyList.clear();

            // 判断是否所有的必要权限都已经授予了
            for (int i = 0; i < grantResults.length; i++) {
                // Only denied necessary permissions block; denied optional ones are ignored.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && (mustPerList.contains(permissions[i]))) {
                    isAllGranted = false;
                    denyList.add(permissions[i]);
                }
            }
            // permissions[i] received grantResults[i]. With required [READ_PHONE_STATE] and
            // results denying READ_PHONE_STATE and RECORD_AUDIO, only READ_PHONE_STATE goes into
            // denyList and the prompt opens.
            if (!isAllGranted) {
                openAppDetails(denyList);
                return;
            }
            // Success is confirmed by asking the system again rather than by trusting the arrays.
            // Notification is followed by clearing all state, so a new flow must start again from
            // getInstance and a check.
            if (checkPermission() && mActivity != null) {
                notifyListener.notifySuccess();
                destroyData();
            }
        }
    }

    /**
     * 请求权限结果后续处理
     *
     * @param requestCode Activity请求码
     * @param resultCode  Activity结果
     * @param data        数据
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.i("onesdk", "in permission onActivityResult,requestCode=" + requestCode + ",resultCode=" + resultCode);
        // Handles only PrivacyDialog's settings request code, and only while the Activity is still
        // set, that is, before destroyData has run.
        if (PrivacyDialog.DEFAULT_SETTINGS_REQ_CODE == requestCode && mActivity != null) {
            // This check refills denyList, so the prompt opened below names the permissions that
            // are still missing.
            if (checkPermission()) {
                if (mListener != null) mListener.notifySuccess();
                destroyData();
            } else {
                // 权限仍旧不够的情况下再次打开设置详情界面
                openAppDetails(denyList);
            }
        }
    }

    /**
     * 释放资源
     * */
    private static void destroyData() {
        // Clears everything, including the listener and the group table.
        mActivity = null;
        mustPerList = null;
        normalPerList = null;
        denyList = null;
        allPerList = null;
        map = null;

        mListener = null;
    }

    /**
     * 权限通知结果接口
     */
    public interface OnRequestResultNotifyListener {
        /**
         * Called once all required permissions are granted, just before the static state is
         * cleared.
         */
        void notifySuccess();
    }
}
