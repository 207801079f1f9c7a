/*
 * Locates and reads the crash log and appends to it as UTF-8 text. Read and I/O failures are
 * printed and give "" or no change instead of an exception.
 */
package com.baidu.mgame.onesdk.crash;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The crash log file in the app's files directory.
 */
public class FileStorage {

    private static final String UPLOAD_LOG_FILE = "onesdk_crash.log";
    private static FileStorage mInstance;

    private final Context context;

    private FileStorage(Context context) {
        this.context = context;
    }

    /**
     * Kept per application context; a different application context replaces the instance.
     */
    public static synchronized FileStorage getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.context != appContext) {
            mInstance = new FileStorage(appContext);
        }
        return mInstance;
    }

    /**
     * Builds the path each time and does not create the file.
     */
    public File getUploadLogFile() {
        return new File(context.getFilesDir(), UPLOAD_LOG_FILE);
    }

    /**
     * @return the file's text, "" if it is missing or unreadable
     */
    public String readFile(File file) {
        // A missing file gives "", which CrashManager treats as no log.
        if (file == null || !file.exists()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads 4096-byte chunks until read returns -1 at the end of the file.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoded as UTF-8, the same charset appendFile writes.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // The stream is closed on both the success and the error path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends text to the file.
     */
    public static void appendFile(File file, String text) {
        FileOutputStream out = null;
        try {
            // Append mode creates a missing file and keeps the earlier entries.
            out = new FileOutputStream(file, true);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
