package com.baidu.mgame.onesdk.utils;

/**
 * Log-upload state: the task id given by the server and whether SDK logging is switched on.
 */
public class Identifier {

    /**
     * Process-wide state with no synchronization. LogUtils reads openLog on every d, i and
     * log_release call.
     */
    private static String taskid = "";
    private static boolean openLog = false;

    public static void setTaskid(String id) {
        taskid = id;
    }

    public static String getTaskid() {
        return taskid;
    }

    public static void setOpenLog(boolean open) {
        openLog = open;
    }

    public static boolean isOpenLog() {
        return openLog;
    }
}
