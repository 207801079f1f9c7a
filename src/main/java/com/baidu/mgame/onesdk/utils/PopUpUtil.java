package com.baidu.mgame.onesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Show history of the H5 popups: the last id and show time per popup type, and the rule for
 * showing again.
 */
public class PopUpUtil {

    public static final int H5BEFOREPOPUP_TYPE = 1;
    public static final int H5AFTERPOPUP_TYPE = 2;

    private static final String SP_NAME = "onesdk_popup";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * @return true when the id differs from the last one shown for this type, when frequency is
     * 0 or less, or when at least frequency days have passed since it was last shown
     */
    public static boolean checkShowPopup(Context context, int type, int id, int frequency) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // A missing id counts as a new popup. contains is checked because 0 could be a real id.
        if (!sp.contains(idKey(type)) || sp.getInt(idKey(type), 0) != id || frequency <= 0) {
            return true;
        }
        long last = sp.getLong(timeKey(type), 0);
        // DAY_MS is long, so the product is long, e.g. 3 days = 259,200,000 ms. A clock set back
        // gives a negative gap, and the popup stays hidden.
        return System.currentTimeMillis() - last >= frequency * DAY_MS;
    }

    /**
     * Stores only the id and time. checkShowPopup takes frequency from its own caller.
     */
    public static void pushH5BeforePopup(Context context, int id, long timeMs, int frequency) {
        push(context, H5BEFOREPOPUP_TYPE, id, timeMs);
    }

    public static void pushH5AfterPopup(Context context, int id, long timeMs, int frequency) {
        push(context, H5AFTERPOPUP_TYPE, id, timeMs);
    }

    /**
     * apply writes in the background, but the next checkShowPopup already sees the new values.
     */
    private static void push(Context context, int type, int id, long timeMs) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putInt(idKey(type), id)
                .putLong(timeKey(type), timeMs)
                .apply();
    }

    private static String idKey(int type) {
        return "popup_id_" + type;
    }

    private static String timeKey(int type) {
        return "popup_time_" + type;
    }
}
