/*
 * Holds two static permission lists: the "must" list starts empty and the "normal" list holds the
 * coarse and fine location permissions. Getters return the live shared lists.
 */
package com.baidu.mgame.onesdk;

import java.util.ArrayList;

public class PermissionNameList {
    private static ArrayList<String> mustPerList = new ArrayList<>();
    private static ArrayList<String> normalPerList = new ArrayList<>();

    static {
        normalPerList.add("android.permission.ACCESS_COARSE_LOCATION"); // 粗略定位
        normalPerList.add("android.permission.ACCESS_FINE_LOCATION"); // 准确定位
    }

    public static ArrayList<String> getMustList() {
        return mustPerList;
    }

    public static ArrayList<String> getNormalList() {
        return normalPerList;
    }
}
