/*
 * Builds statistics points and sends them. Each point starts as a JSON object of common fields
 * (app key, channels, device id, SDK version, client time). Call-specific fields are added, and
 * the point is queued for a single background sender.
 */
package com.baidu.mgame.onesdk.utils;

import com.baidu.mgame.onesdk.OneSDKAbstract;
import com.baidu.mgame.onesdk.net.NConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statistics points: each one is sent as a GET to NConstants.POINT_URL (ac = the point name,
 * data = the point JSON) off the main thread; failures are ignored.
 */
public class PointUtils {

    /**
     * With one worker thread, points go out in submission order. A slow request, up to 10 s to
     * connect plus 10 s to read, delays every point queued behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "onesdk-point");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void dataStatistics(OneSDKAbstract sdk, String ac) {
        // The shorter overloads fill uid with an empty string, code with 0 and msg with an empty
        // string.
        dataStatistics(sdk, ac, "", 0, "");
    }

    public static void dataStatistics(OneSDKAbstract sdk, String ac, String uid) {
        dataStatistics(sdk, ac, uid, 0, "");
    }

    public static void dataStatistics(OneSDKAbstract sdk, String ac, String uid, int code, String msg) {
        JSONObject json = buildPoint(sdk);
        try {
            json.put("uid", uid);
            json.put("code", code);
            json.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(ac, json);
    }

    /**
     * The fields of data are added to the common point fields and replace them when named alike.
     */
    public static void dataStatistics(OneSDKAbstract sdk, String ac, JSONObject data) {
        JSONObject json = buildPoint(sdk);
        try {
            // Example: data {"time": 5, "role": "a"} keeps the other common fields, overwrites
            // time with 5 and adds role.
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                json.put(key, data.opt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(ac, json);
    }

    private static JSONObject buildPoint(OneSDKAbstract sdk) {
        JSONObject json = new JSONObject();
        try {
            // String.valueOf turns a missing appKey into the text "null" instead of dropping the
            // field.
            json.put("appkey", String.valueOf(sdk.data.get("appKey")));
            json.put("channel", sdk.getSdkChannel());
            json.put("subchannel", sdk.getSubSdkChannel());
            json.put("deviceid", UtilTool.getDeviceId(sdk.activity));
            json.put("ver", sdk.getSdkVersion());
            // Client time in milliseconds since the epoch.
            json.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static void send(final String ac, final JSONObject json) {
        LogUtils.d("point", ac + " " + json);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // POINT_URL is a format string, filled with ac first and the encoded JSON
                    // second.
                    String url = String.format(NConstants.POINT_URL, ac, URLEncoder.encode(json.toString(), "UTF-8"));
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Opening the input stream sends the request; the body is not read. Statuses
                    // of 400 and up make getInputStream throw, so they land in the catch just like
                    // network errors.
                    InputStream in = conn.getInputStream();
                    in.close();
                } catch (IOException e) {
                    LogUtils.d("point", ac + " not sent: " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
