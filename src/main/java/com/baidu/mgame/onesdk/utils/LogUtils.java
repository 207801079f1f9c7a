package com.baidu.mgame.onesdk.utils;

import android.util.Log;

import com.baidu.mgame.onesdk.crash.FileStorage;
import com.baidu.mgame.onesdk.net.NConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK logging. d and i print only in debug or while log upload is on; e always prints;
 * log_release always prints and, while log upload is on, is also appended to the SDK log file
 * that PutLogObject uploads.
 */
public class LogUtils {

    private static final String TAG = "onesdk";
    private static final String LOG_DIR = "com.baidu.mgame.onesdk";
    private static final String LOG_FILE = "onesdk_log.txt";

    private static boolean isShow() {
        return NConstants.DEBUG || Identifier.isOpenLog();
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isShow()) {
            // String.valueOf makes a null message print as "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isShow()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log_release(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        if (Identifier.isOpenLog()) {
            // The file write happens on the calling thread, so with upload on, every call does
            // file I/O.
            writeLogFile(tag, msg);
        }
    }

    /**
     * @return path of the SDK log file on external storage
     */
    public static String getLogFilePath() {
        return UtilTool.getDirPath() + File.separator + LOG_DIR + File.separator + LOG_FILE;
    }

    /**
     * Synchronized so lines from different threads are appended one at a time and never
     * interleave.
     */
    private static synchronized void writeLogFile(String tag, String msg) {
        // Without mounted external storage the line is dropped silently.
        if (!UtilTool.isMounted()) {
            return;
        }
        File file = new File(getLogFilePath());
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Each line is written as device local time, tag and message, separated by tabs.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        FileStorage.appendFile(file, time + "\t" + tag + "\t" + msg + "\n");
    }
}
