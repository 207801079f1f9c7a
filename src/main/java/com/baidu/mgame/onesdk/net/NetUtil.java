/*
 * Sends each server request as a UTF-8 JSON POST built by JSONManager, on a pool of daemon
 * threads, and hands the outcome back on the main looper. Each public request method picks a tag
 * and URL and calls post. execute does the HTTP exchange, parses the body with JsonHelper by that
 * tag, and chooses success or error. Each handled outcome ends in one listener call:
 * onRequestError for an I/O failure, a non-200 status, an unparsable body or a nonzero code on
 * checked tags, otherwise onRequestSuccess. Callbacks from concurrent requests can arrive in any
 * order.
 */
package com.baidu.mgame.onesdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mgame.onesdk.json.JSONManager;
import com.baidu.mgame.onesdk.json.JsonHelper;
import com.baidu.mgame.onesdk.netresponse.BaseResult;
import com.baidu.mgame.onesdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * OneSDK server requests: JSON POSTs sent off the main thread, answers parsed by request tag
 * (JsonHelper) and delivered on the main looper. Error code 1001 means the network failed.
 */
public class NetUtil {

    /**
     * Callbacks run on the main thread. The requestId passed to onRequestError is the request's
     * tag, and errorCode is ERROR_NETWORK, ERROR_PARSE, a non-200 HTTP status or the server's
     * result code.
     */
    public interface IRequestListener {
        void onRequestSuccess(BaseResult responseData);

        void onRequestError(int requestId, int errorCode, String msg);
    }

    /**
     * JsonHelper.parserWithTag picks the result parser by tag, and execute uses the tag to decide
     * which results need code 0.
     */
    public static final int TAG_GET_ORDER_ID = 1001;
    public static final int TAG_SIMPLE = 1002;
    public static final int TAG_SESSION_VERIFICATION = 1003;
    public static final int TAG_SEND_ORDER_INFO = 1004;
    public static final int TAG_UPLOAD_CRASH = 1005;
    public static final int TAG_ORDER_SIGN = 1006;
    public static final int TAG_PARAMS_SIGN = 1007;
    public static final int TAG_PRIVACY = 1008;

    /**
     * ERROR_NETWORK has the same value as TAG_GET_ORDER_ID, but the two reach the listener in
     * different arguments: errorCode and requestId.
     */
    public static final int ERROR_NETWORK = 1001;
    public static final int ERROR_PARSE = -1;

    /**
     * Timeouts are in milliseconds: 10 s to connect and 15 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    private static NetUtil mInstance;

    /**
     * With a cached pool, each request gets an idle or a new thread, so requests run in parallel.
     * Daemon threads do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "onesdk-net");
            thread.setDaemon(true);
            return thread;
        }
    });

    private NetUtil() {
    }

    public static synchronized NetUtil getInstance() {
        if (mInstance == null) {
            mInstance = new NetUtil();
        }
        return mInstance;
    }

    public void requestGetOrderId(Map<String, String> params, IRequestListener listener) {
        post(TAG_GET_ORDER_ID, NConstants.getOrderId_Url,
                JSONManager.getJsonBuilder().buildGetOrderId(params), listener);
    }

    public void requestSimpleDataFromServer(Map<String, String> params, String url, IRequestListener listener) {
        post(TAG_SIMPLE, url, JSONManager.getJsonBuilder().buildSimpleRequest(params), listener);
    }

    /**
     * Same request as the overload above, with the url and params arguments swapped.
     */
    public void requestSimpleDataFromServer(String url, Map<String, String> params, IRequestListener listener) {
        requestSimpleDataFromServer(params, url, listener);
    }

    public void sessionVerification(Map<String, String> params, IRequestListener listener) {
        post(TAG_SESSION_VERIFICATION, NConstants.sessionVerification_url,
                JSONManager.getJsonBuilder().buildSimpleRequest(params), listener);
    }

    public void sendOrderInfo(Context context, String url, Map<String, String> params, IRequestListener listener) {
        post(TAG_SEND_ORDER_INFO, url, JSONManager.getJsonBuilder().buildSimpleRequest(params), listener);
    }

    /**
     * Sends the stored crash log to the crash server.
     */
    public void uploadCrash(Context context, IRequestListener listener) {
        post(TAG_UPLOAD_CRASH, NConstants.CRASH_URL, JSONManager.getJsonBuilder().buildUploadCrash(context), listener);
    }

    public void requestGetOrderSign(String url, Map<String, String> params, IRequestListener listener) {
        post(TAG_ORDER_SIGN, url, JSONManager.getJsonBuilder().buildSimpleRequest(params), listener);
    }

    public void requestGetParamsSign(String url, Map<String, String> params, IRequestListener listener) {
        post(TAG_PARAMS_SIGN, url, JSONManager.getJsonBuilder().buildSimpleRequest(params), listener);
    }

    public void requestPrivacyProtection(String url, Map<String, String> params, IRequestListener listener) {
        post(TAG_PRIVACY, url, JSONManager.getJsonBuilder().buildSimpleRequest(params), listener);
    }

    /**
     * Logs the request, then queues execute on a worker thread and returns at once.
     */
    private void post(final int tag, final String url, final String body, final IRequestListener listener) {
        LogUtils.d("onesdk", "request " + tag + " " + url + " " + body);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(tag, url, body, listener);
            }
        });
    }

    /**
     * The connection is disconnected in finally before the status is examined, so status and
     * response must be fully read inside the try.
     */
    private void execute(int tag, String url, String body, IRequestListener listener) {
        int status;
        String response;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            status = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for statuses of 400 and up, so those
            // bodies come from the error stream. That stream can be null, and a null stream gives
            // an empty response.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response = in == null ? "" : readAll(in);
        } catch (IOException e) {
            LogUtils.e("onesdk", "request " + tag + " failed: " + e);
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing a null msg.
            deliverError(listener, tag, ERROR_NETWORK, String.valueOf(e.getMessage()));
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        LogUtils.d("onesdk", "response " + tag + " " + status + " " + response);
        // Any status other than 200, including other 2xx codes such as 204, is reported with the
        // HTTP status as errorCode and the raw body as msg.
        if (status != HttpURLConnection.HTTP_OK) {
            deliverError(listener, tag, status, response);
            return;
        }
        BaseResult result;
        try {
            // Parser exceptions become a null result, so they are reported as ERROR_PARSE with the
            // raw body instead of escaping the worker thread.
            result = JsonHelper.parserWithTag(tag, response);
        } catch (Exception e) {
            result = null;
        }
        // Results for SIMPLE, SEND_ORDER_INFO and UPLOAD_CRASH reach onRequestSuccess whatever
        // their code. Other tags need code 0; for example, a 200 reply parsed to code 5 for
        // TAG_GET_ORDER_ID gives onRequestError(1001, 5, content).
        if (result == null) {
            deliverError(listener, tag, ERROR_PARSE, response);
        } else if (tag == TAG_SIMPLE || tag == TAG_SEND_ORDER_INFO || tag == TAG_UPLOAD_CRASH
                || result.getmCode() == 0) {
            deliverSuccess(listener, result);
        } else {
            // Falls back to the raw body when the result carries no content.
            String msg = result.getmContent() != null ? result.getmContent() : response;
            deliverError(listener, tag, result.getmCode(), msg);
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks and decodes the bytes as UTF-8. The stream is
     * closed even if a read fails.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * A new main-looper Handler is made for each call. listener must be non-null, because it is
     * invoked unconditionally on the main thread.
     */
    private static void deliverSuccess(final IRequestListener listener, final BaseResult result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSuccess(result);
            }
        });
    }

    private static void deliverError(final IRequestListener listener, final int tag, final int code, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestError(tag, code, msg);
            }
        });
    }
}
