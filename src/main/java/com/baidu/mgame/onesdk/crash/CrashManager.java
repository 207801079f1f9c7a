/*
 * Records uncaught exceptions in the crash log of FileStorage and sends a log left by an earlier
 * run to the server. init puts this handler in front of the existing default handler, which still
 * runs after each entry is written. A log is deleted only after a successful upload, so entries
 * pile up across runs until one upload works.
 */
package com.baidu.mgame.onesdk.crash;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.netresponse.BaseResult;
import com.baidu.mgame.onesdk.utils.LogUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash capture: writes uncaught exceptions to the crash log (then lets the previous handler
 * run) and uploads a log left by an earlier run.
 */
public class CrashManager implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashManager(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    /**
     * Repeated calls do not wrap the handler twice, but each call tries the upload again.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashManager)) {
            // The replaced handler is kept, so earlier crash handling still runs.
            Thread.setDefaultUncaughtExceptionHandler(new CrashManager(appContext, current));
        }
        uploadCrashLog(appContext);
    }

    private static void uploadCrashLog(Context context) {
        final File file = FileStorage.getInstance(context).getUploadLogFile();
        // A missing or empty log reads as "", and nothing is sent.
        if (TextUtils.isEmpty(FileStorage.getInstance(context).readFile(file))) {
            return;
        }
        NetUtil.getInstance().uploadCrash(context, new NetUtil.IRequestListener() {
            @Override
            public void onRequestSuccess(BaseResult responseData) {
                // Deleted only on success; after an error the file stays for the next init.
                file.delete();
            }

            @Override
            public void onRequestError(int requestId, int errorCode, String msg) {
                LogUtils.d("onesdk", "crash upload failed: " + errorCode + " " + msg);
            }
        });
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        FileStorage storage = FileStorage.getInstance(context);
        // Each entry is a timestamp, the thread name and the stack trace; appending keeps the
        // entries of earlier crashes until an upload succeeds.
        FileStorage.appendFile(storage.getUploadLogFile(), time + " " + thread.getName() + "\n" + trace + "\n");
        // Runs only after the entry is written.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
