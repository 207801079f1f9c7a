/*
 * Common request parameters come from two static holders, the registered ApplogWorker and the
 * AppEnvironment. putCommonParams merges them into a caller's list, and a name that is already
 * present is never replaced. addCommonParams and executeGet build on that merge, and handleApiOk
 * and handleApiError report timings back to the same worker. Until setApplogWoker is called, no
 * parameters are added and no samples are sent. downloadFile streams into a temporary file and
 * renames it only after the body has been read completely. checkHttpRequestException sorts
 * failures into numeric categories, and the connection helpers all read ConnectivityManager's
 * active network.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.ss.union.gamecommon.netlib.ApiClient;
import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.sdk.common.AppEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.MediaType;

import org.json.JSONException;

/**
 * Network helpers of the SDK: the common request parameters, synchronous API calls through
 * ApiClient, file downloads and the state of the device's connection.
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * Content type of JSON request bodies; the gzip interceptor compresses exactly these.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Categories returned by checkHttpRequestException for the network statistics.
     */
    private static final int ERROR_OTHER = 1;
    /**
     * Categories 2 to 6 are the specific cases. ERROR_OTHER is returned for a null throwable and
     * for anything unmatched.
     */
    private static final int ERROR_TIMEOUT = 2;
    private static final int ERROR_CONNECT = 3;
    private static final int ERROR_SSL = 4;
    private static final int ERROR_IO = 5;
    private static final int ERROR_TOO_LARGE = 6;

    /**
     * Applied separately to connecting and to each read, so a stalled download fails after 10 s
     * without data, not after 10 s in total.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Progress is recomputed once per chunk read, so at most one publishProgress call happens for
     * each buffer of up to 8192 bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * value is a fixed code and not the ordinal: MOBILE_4G is 5 although it is declared after WIFI
     * (4), so callers must use getValue().
     */
    public enum NetworkType {
        NONE(0), MOBILE(1), MOBILE_2G(2), MOBILE_3G(3), WIFI(4), MOBILE_4G(5);

        private final int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Supplies the device ids and common parameters of every request and receives the timing of
     * each API call.
     */
    public interface ApplogWorker {
        /**
         * Entries with an empty key or value are dropped by addIfAbsent, and only non-empty ones
         * reach the request.
         */
        void getSSIDs(Map<String, String> map);

        /**
         * Receives a fresh empty list on each call; its pairs are merged after the ids, so they
         * lose to ids of the same name.
         */
        void appendCommonParams(List<NameValuePair> pairs, boolean isPost);

        /**
         * apiName is the url passed to handleApiOk or handleApiError, and e is null on success.
         */
        void onApiSample(boolean success, String apiName, long duration, Throwable e);
    }

    /**
     * Supplies the device ids in processes other than the main one.
     */
    public interface MultiProcessSsidWorker {
        void getSSIDs(Context context, Map<String, String> map);
    }

    /**
     * Methods copy these into a local before use, so a concurrent setter cannot turn a checked
     * non-null value into null mid-call.
     */
    private static volatile ApplogWorker sApplogWorker;
    private static volatile AppEnvironment sAppEnvironment;

    private NetworkUtils() {
    }

    /**
     * Passing null switches off common parameters and API sampling again.
     */
    public static void setApplogWoker(ApplogWorker worker) {
        sApplogWorker = worker;
    }

    public static void setAppContext(AppEnvironment environment) {
        sAppEnvironment = environment;
    }

    /**
     * Null until setAppContext has been called.
     */
    public static AppEnvironment getAppContext() {
        return sAppEnvironment;
    }

    /**
     * The WebView cookie store, set to accept cookies.
     */
    public static CookieManager tryNecessaryInit() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        return cookieManager;
    }

    /**
     * Adds the common parameters: with withIds the device ids and platform, then the worker's
     * parameters. A name already in the list is not added twice. Nothing is added before a
     * worker is registered.
     */
    public static void putCommonParams(List<NameValuePair> params, boolean withIds, boolean isPost) {
        // Read once. Every later use in this call sees the same worker even if it is replaced
        // concurrently.
        ApplogWorker worker = sApplogWorker;
        if (params == null || worker == null) {
            return;
        }
        // Order decides which value wins for a repeated name: the caller's pairs first, then ids,
        // platform, os_version, version_code, and the worker's pairs last. For example, a caller's
        // "device_platform=ios" stays unchanged.
        if (withIds) {
            Map<String, String> ids = new LinkedHashMap<>();
            worker.getSSIDs(ids);
            for (Map.Entry<String, String> entry : ids.entrySet()) {
                addIfAbsent(params, entry.getKey(), entry.getValue());
            }
            addIfAbsent(params, "device_platform", "android");
            addIfAbsent(params, "os_version", Build.VERSION.RELEASE);
            AppEnvironment environment = sAppEnvironment;
            // A version code of 0 or less is treated as unknown and is not sent.
            if (environment != null && environment.getVersionCode() > 0) {
                addIfAbsent(params, "version_code", String.valueOf(environment.getVersionCode()));
            }
        }
        List<NameValuePair> common = new ArrayList<>();
        worker.appendCommonParams(common, isPost);
        for (NameValuePair pair : common) {
            addIfAbsent(params, pair.getName(), pair.getValue());
        }
    }

    private static void addIfAbsent(List<NameValuePair> params, String name, String value) {
        // Each add scans the whole list, so the merge is quadratic in the number of parameters;
        // that is fine for the few common ones.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
            return;
        }
        for (NameValuePair pair : params) {
            if (name.equals(pair.getName())) {
                return;
            }
        }
        params.add(new NameValuePair(name, value));
    }

    /**
     * The url with the common parameters appended as a query string.
     */
    public static String addCommonParams(String url, boolean withIds, boolean isPost) {
        List<NameValuePair> params = new ArrayList<>();
        putCommonParams(params, withIds, isPost);
        // A null url comes back as null, and with no worker or no parameters the url is returned
        // unchanged.
        if (params.isEmpty() || url == null) {
            return url;
        }
        String query = GameSdkUtils.format(params, "UTF-8");
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }

    public static void handleApiOk(String url, long duration) {
        ApplogWorker worker = sApplogWorker;
        if (worker != null) {
            worker.onApiSample(true, url, duration, null);
        }
    }

    public static void handleApiError(String url, Throwable e, long duration) {
        ApplogWorker worker = sApplogWorker;
        if (worker != null) {
            worker.onApiSample(false, url, duration, e);
        }
    }

    /**
     * GET with the common parameters in the url; a body longer than maxLength characters is an
     * IOException.
     */
    public static String executeGet(int maxLength, String url) throws IOException, JSONException {
        String body = ApiClient.getInstance().getWithHeader(addCommonParams(url, true, false), null);
        // The limit counts characters after the whole body has been read; a maxLength of 0 or less
        // disables it.
        if (body != null && maxLength > 0 && body.length() > maxLength) {
            throw new IOException("response too long: " + body.length() + " > " + maxLength);
        }
        return body;
    }

    /**
     * Form POST; the common parameters are added to the form by ApiClient's interceptor.
     */
    public static String executePost(String url, List<NameValuePair> params) throws IOException, JSONException {
        return ApiClient.getInstance().postFormSync(url, params);
    }

    /**
     * Downloads url into tmpDir, then moves the finished file to dir/fileName. Progress goes to
     * publisher under publishKey. Returns false when the task is canceled or the server does not
     * answer 200; outStatus[0] receives the HTTP status and outError[0] a short reason.
     */
    public static boolean downloadFile(int maxSize, String url, String dir, String tmpDir, String fileName,
                                       IDownloadPublisher<String> publisher, String publishKey, TaskInfo taskInfo,
                                       int downloadOption, String[] outError, int[] outStatus)
            throws IOException, DownloadFileTooLargeException {
        // These early returns leave outStatus and outError untouched, so callers should preset
        // them.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(dir) || StringUtils.isEmpty(fileName)) {
            return false;
        }
        if (taskInfo != null && taskInfo.isCanceled()) {
            return false;
        }
        File targetDir = new File(dir);
        // With no tmpDir, the .tmp file sits next to the target in the same directory.
        File workDir = StringUtils.isEmpty(tmpDir) ? targetDir : new File(tmpDir);
        // Both directories are made before connecting, so a storage problem fails without any
        // network traffic.
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            throw new IOException("can not create dir " + dir);
        }
        if (!workDir.isDirectory() && !workDir.mkdirs()) {
            throw new IOException("can not create dir " + tmpDir);
        }
        // The partial data never carries the final name, so a reader of dir/fileName sees either
        // nothing or a complete file.
        File tmpFile = new File(workDir, fileName + ".tmp");
        File targetFile = new File(targetDir, fileName);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        try {
            // This call sends the request. Connect and timeout errors surface here as IOExceptions
            // and go through finally.
            int status = conn.getResponseCode();
            if (outStatus != null && outStatus.length > 0) {
                outStatus[0] = status;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                if (outError != null && outError.length > 0) {
                    outError[0] = "http status " + status;
                }
                return false;
            }
            // The value is -1 when the server sends no length. The size check below is then
            // skipped, and only the final 100 is published.
            long total = conn.getContentLength();
            // With maxSize 1000 and a header of 1500, this throws before any byte of the body is
            // read.
            if (maxSize > 0 && total > maxSize) {
                throw new DownloadFileTooLargeException("file size " + total + " > " + maxSize);
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            long count = 0;
            int lastProgress = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Cancellation is checked once per chunk. The return goes through finally, which
                // deletes the partial file.
                if (taskInfo != null && taskInfo.isCanceled()) {
                    return false;
                }
                count += n;
                // Catches bodies larger than maxSize even when the header was missing or smaller
                // than the real size.
                if (maxSize > 0 && count > maxSize) {
                    throw new DownloadFileTooLargeException("file size > " + maxSize);
                }
                out.write(buffer, 0, n);
                if (publisher != null && total > 0) {
                    // The long arithmetic keeps count*100 from overflowing on large files: 4096 of
                    // 8192 bytes gives 50.
                    int progress = (int) (count * 100 / total);
                    // Only changes are published, so a known length yields at most 101 calls, 0 to
                    // 100.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        publisher.publishProgress(progress, publishKey);
                    }
                }
            }
            // Closed before renaming so all bytes are on disk and the handle is released. Setting
            // it to null stops finally from closing it twice.
            out.close();
            out = null;
            // An existing target is removed first because File.renameTo onto an existing file
            // behaves differently on different platforms.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            // On failure done stays false, so finally removes the .tmp file and the old target is
            // already gone.
            if (!tmpFile.renameTo(targetFile)) {
                throw new IOException("can not rename " + tmpFile + " to " + targetFile);
            }
            // Guarantees that listeners see a final 100 once, including downloads of unknown
            // length.
            if (publisher != null && lastProgress != 100) {
                publisher.publishProgress(100, publishKey);
            }
            // Set only after the rename has succeeded, so every other exit path, whether returned
            // or thrown, deletes the temporary file.
            done = true;
            return true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            // Runs on every exit, so the connection is released even when the status is not 200.
            conn.disconnect();
            // For a non-200 answer the .tmp file was never created, and delete then just returns
            // false.
            if (!done) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Writes the exception's class and message to outError[0] and returns its category.
     */
    public static int checkHttpRequestException(Throwable e, String[] outError) {
        // A null throwable leaves outError untouched.
        if (e == null) {
            return ERROR_OTHER;
        }
        if (outError != null && outError.length > 0) {
            // getMessage() may be null, which gives text such as "java.io.IOException: null".
            outError[0] = e.getClass().getName() + ": " + e.getMessage();
        }
        // The order matters: timeout, connect-type and SSL exceptions are all IOExceptions, so
        // they must be tested before the generic IOException check. An SSLHandshakeException
        // therefore gives ERROR_SSL (4), not ERROR_IO (5).
        if (e instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof NoRouteToHostException) {
            return ERROR_CONNECT;
        }
        if (e instanceof SSLException) {
            return ERROR_SSL;
        }
        if (e instanceof IOException) {
            return ERROR_IO;
        }
        // This is reached because DownloadFileTooLargeException extends Exception and not
        // IOException.
        if (e instanceof DownloadFileTooLargeException) {
            return ERROR_TOO_LARGE;
        }
        return ERROR_OTHER;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that is present but not available counts as no connection.
        if (info == null || !info.isAvailable()) {
            return NetworkType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        // Any other transport, such as Ethernet or Bluetooth, is reported as MOBILE.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.MOBILE;
        }
        // Subtypes not listed here, including newer generations and unknown ones, fall back to
        // MOBILE.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.MOBILE_4G;
            default:
                return NetworkType.MOBILE;
        }
    }

    /**
     * "wifi", "2g", "3g", "4g", "mobile", or "" without a connection.
     */
    public static String getNetworkAccessType(Context context) {
        // NONE, the only value without its own case, maps to "".
        switch (getNetworkType(context)) {
            case WIFI:
                return "wifi";
            case MOBILE_2G:
                return "2g";
            case MOBILE_3G:
                return "3g";
            case MOBILE_4G:
                return "4g";
            case MOBILE:
                return "mobile";
            default:
                return "";
        }
    }

    /**
     * A null context and any exception thrown by the system service, such as a SecurityException
     * without the network-state permission, both give null, which the callers treat as no
     * connection.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            Logger.w(TAG, "get network info exception: " + e);
            return null;
        }
    }
}
