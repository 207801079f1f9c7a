/*
 * Forwards a game-action statistics map by the integer in its "type_track" entry, removing that
 * routing key before handing the map on.
 */
package com.baidu.mgame.onesdk.cp.point;

import com.baidu.mgame.onesdk.utils.LogUtils;

import java.util.Map;

public class OneSDKGameActionManager {

    /*
     * MTA统计
     */
    public final static int MTA_Tracking = 1;
    /**
     * BI统计
     */
    public final static int Bi_Tracking = 2;


    public static void gameActionStatistics(Map<String, Object> map) {
        // A missing "type_track" key fails when the null is unboxed to int, and a non-Integer
        // value fails the cast.
        int type = (int)map.get("type_track");
        map.remove("type_track");
        // Only type 2 is forwarded, so MTA_Tracking (1) and any other value reach the error log.
        if (type == Bi_Tracking) { //bi
            BiActionPoint.gameActionStatistics(map);
        } else {
            LogUtils.e("dataStatistics","上报类型错误");
        }
    }

}
