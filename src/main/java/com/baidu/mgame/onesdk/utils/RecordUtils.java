/*
 * Appends tab-separated records to a history file in an external directory on a dedicated
 * background thread. Callers go through start, which lazily builds a Logger. That Logger owns a
 * HandlerThread whose Handler first receives a trim message and then one message per record, so
 * file work runs in order, off the calling thread. Each record's message is parsed as JSON and
 * reduced to user, device, order and amount fields, then written with a timestamp and tag.
 */
package com.baidu.mgame.onesdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordUtils {

    public static final String TAG = "OneSDK";

    /**
     * Built on the first start call and reused by later calls.
     */
    private static Logger logger = null;

    private static void log2sd(String tag, String message) {
        if (logger == null) {
            logger = new Logger();
            logger.init();
        }

        logger.log(tag, message);
    }

    public static void start(String tag, String message) {
        log2sd(tag, message);
    }

    static class Logger {
        private static final String EXTERNAL_DIR = "com.baidu.mgame.onesdk";
        /**
         * 1024 * 1024 = 1,048,576 bytes; the size is checked only when a Logger starts, so the
         * file can grow past it during one run.
         */
        private static final long MAX_FILE_SIZE = 1024 * 1024L;
        private static final String FILE_NAME = "history.txt";

        public Logger() {
        }

        private Handler handler;
        private HandlerThread thread;

        public synchronized void init() {
            thread = new HandlerThread("ONESDK Thread");
            thread.start();

            // Both message kinds are handled here on the background looper; nothing is done while
            // the thread is interrupted or storage is not mounted.
            handler = new Handler(thread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    if (!Thread.interrupted() && UtilTool.isMounted()) {
                        if (msg.what == Logger.WHAT_MSG) {
                            Item item = (Item) msg.obj;
                            write(Logger.build(sdf, item.millis, item.tag, item.message));
                        } else if (msg.what == Logger.WHAT_INIT) {
                            Logger.deleteCauseExceedMaxSize();
                        }
                    }
                }
            };

            // Queued before any record, so an oversized history file is deleted before the first
            // new line is appended.
            Message msg = handler.obtainMessage();
            msg.what = Logger.WHAT_INIT;
            handler.sendMessage(msg);
        }

        public synchronized void log(String tag, String message) {
            // Records logged while storage is unmounted are dropped rather than queued.
            if (UtilTool.isMounted()) {
                Message msg = handler.obtainMessage();
                msg.what = Logger.WHAT_MSG;

                Item item = new Item();
                item.millis = System.currentTimeMillis();
                item.tag = tag;
                item.message = message;

                msg.obj = item;

                handler.sendMessage(msg);
            }
        }

        private static final int WHAT_MSG = 0;
        private static final int WHAT_INIT = 1;

        static class Item {

            public String tag;
            public String message;
            public long millis;

            private Item() {
            }
        }

        /**
         * Used only from handleMessage on the background thread, so this one SimpleDateFormat
         * instance is never formatted from two threads at once.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        private static String externalDirPath() {
            return UtilTool.getDirPath() + File.separator + EXTERNAL_DIR;
        }

        static boolean deleteCauseExceedMaxSize() {
            boolean isSuccess = false;

            File dir = new File(externalDirPath());
            if (dir.exists()) {
                File file = new File(dir, FILE_NAME);

                if (file.exists() && file.length() >= MAX_FILE_SIZE) {
                    isSuccess = file.delete();
                }
            }

            return isSuccess;
        }

        final void write(String content) {
            File dir = new File(externalDirPath());

            if (!dir.exists()) {
                dir.mkdirs();
            }

            BufferedOutputStream bufferedOutputStream = null;

            try {
                // Opens the file in append mode for each record and closes it in finally, so each
                // line is flushed before the next message is handled.
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(new File(dir, FILE_NAME), true));
                bufferedOutputStream.write(content.getBytes("utf-8"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedOutputStream != null) {
                    try {
                        bufferedOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * optString gives an empty string for a missing key, while invalid JSON leaves all four as
         * null and they print as "null"; for example tag "pay" with {"uid":"7","money":"6"} gives
         * the timestamp followed by "\tpay\t7\t\t\t6\n".
         */
        static String build(SimpleDateFormat sdf, long millis, String tag, String results) {
            String deviceId = null;
            String cpOrderId = null;
            String money = null;
            String uid = null;

            try {
                JSONObject json = new JSONObject(results);

                deviceId = json.optString("deviceId");
                cpOrderId = json.optString("cporderId");
                money = json.optString("money");
                uid = json.optString("uid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            sb.append(sdf.format(new Date(millis)));

            sb.append("\t");
            sb.append(tag);

            sb.append("\t");
            sb.append(uid);

            sb.append("\t");
            sb.append(deviceId);

            sb.append("\t");
            sb.append(cpOrderId);

            sb.append("\t");
            sb.append(money);

            sb.append("\n");

            return sb.toString();
        }

    }
}
