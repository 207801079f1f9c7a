/*
 * Utility helpers for an Android SDK that map network failures to error codes and message
 * resources, open or download URLs, load pages into a WebView with an optional Referer, download
 * images with limited retries, check for installed apps and build version-themed dialogs. Three
 * static fields are shared across calls: a cached user-agent string, a flag so that building a
 * temporary WebView for it is tried at most once, and an application context. setAppContext must
 * run before downloadImages if callers pass a null context and still want connectivity checks and
 * retries. The openUrl overloads chain down to one method, and downloadApp and the download dialog
 * both end there.
 */
package com.ss.union.sdk.article.base.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.gamecommon.util.BuildConfigValue;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.DownloadFileTooLargeException;
import com.ss.union.gamecommon.util.IDownloadPublisher;
import com.ss.union.gamecommon.util.JellyBeanMR1V17Compat;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.TaskInfo;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.data.AdsAppBaseActivity;
import com.ss.union.sdk.article.base.data.ImageInfo;
import com.ss.union.sdk.article.base.data.ImageItem;
import com.ss.union.sdk.article.base.image.DownloadUrlHandler;
import com.ss.union.sdk.article.base.image.NetworkStatsReporter;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

public class AppUtil {

    /**
     * Cached user agent, filled by getUserAgent from the first non-empty source it finds. Later
     * calls without a WebView return this value straight away.
     */
    private static String userAgent = null;
    /**
     * Set to true just before the temporary WebView is built, so a failed or empty attempt is not
     * repeated for the rest of the process.
     */
    private static boolean userAgentInitAttempted = false;

    /**
     * Filled only by setAppContext. downloadImages reads it as a fallback when its context
     * argument is null.
     */
    private static Context appContext = null;


    /**
     * Looks up a string resource id by name through ResourcesId. Any code without its own case
     * falls to ss_error_unknown, so new codes need a case here to get a specific message.
     */
    public static int getErrorStringId(int errorCode) {

        int stringId;
        switch (errorCode) {
            case CommonConstants.OP_ERROR_NO_CONNECTION:
                stringId = ResourcesId.inst().getId("string", "ss_error_no_connections");
                break;
            case CommonConstants.OP_ERROR_CONNECT_TIMEOUT:
                stringId = ResourcesId.inst().getId("string", "ss_error_connect_timeout");
                break;
            case CommonConstants.OP_ERROR_NETWORK_TIMEOUT:
                stringId = ResourcesId.inst().getId("string", "ss_error_network_timeout");
                break;
            case CommonConstants.OP_ERROR_NETWORK_ERROR:
                stringId = ResourcesId.inst().getId("string", "ss_error_network_error");
                break;
            case CommonConstants.OP_ERROR_SERVER_ERROR:
                stringId = ResourcesId.inst().getId("string", "ss_error_server_error");
                break;
            case CommonConstants.OP_ERROR_API_ERROR:
                stringId = ResourcesId.inst().getId("string", "ss_error_api_error");
                break;
            case CommonConstants.OP_ERROR_SERVICE_UNAVAILABLE:
                stringId = ResourcesId.inst().getId("string", "ss_error_service_unavailable");
                break;
            default:
                stringId = ResourcesId.inst().getId("string", "ss_error_unknown");
                break;
        }

        return stringId;
    }

    /**
     * 根据包名获取应用版本号
     *
     * @return if app is not installed, return -1, otherwise return app version
     */
    public static int getVersionCode(Context context, String packageName) {
        // -1 doubles as the "not installed" result and as the result for a null context or an
        // empty package name.
        int result = -1;
        if (context == null || TextUtils.isEmpty(packageName)) {
            return result;
        }
        try {
            result = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    /**
     * The order of the instanceof checks matters: SocketException and SSLPeerUnverifiedException
     * are both IOException subclasses, so they must be tested before the IOException branch or
     * they would be swallowed by it. Network errors and timeouts are then downgraded to
     * OP_ERROR_NO_CONNECTION when the device is offline. For example, an IOException while offline
     * yields OP_ERROR_NO_CONNECTION, while an SSL error keeps OP_ERROR_SSL either way.
     */
    public static int getErrorCode(Context context, Throwable e) {
        int errorCode = CommonConstants.OP_ERROR_UNKNOWN;
        if (e instanceof SocketTimeoutException) {
            errorCode = CommonConstants.OP_ERROR_NETWORK_TIMEOUT;
        } else if (e instanceof SocketException) {
            errorCode = CommonConstants.OP_ERROR_NETWORK_ERROR;
            Logger.v("AppUtil", "api socket exception: " + e);
        } else if (e instanceof SSLPeerUnverifiedException) {
            errorCode = CommonConstants.OP_ERROR_SSL;
            Logger.v("AppUtil", "api ssl exception: " + e);
        } else if (e instanceof IOException) {
            errorCode = CommonConstants.OP_ERROR_NETWORK_ERROR;
            Logger.v("AppUtil", "api io exception: " + e);
        } else {
            Logger.w("AppUtil", "api exception: " + e);
        }
        // With a null context the connectivity check is skipped, and the raw network code is
        // returned.
        if (context != null && (errorCode == CommonConstants.OP_ERROR_NETWORK_ERROR || errorCode == CommonConstants.OP_ERROR_NETWORK_TIMEOUT)) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                errorCode = CommonConstants.OP_ERROR_NO_CONNECTION;
            }
        }
        return errorCode;
    }

    /**
     * Reached only through createProgressDialog after its HONEYCOMB check, so the Holo theme
     * constants are not used on older releases.
     */
    static class ProgressDialogFactory {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public static ProgressDialog create(Context context, boolean fullScreen) {
            return new ProgressDialog(context, fullScreen ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);
        }
    }

    /**
     * Like ProgressDialogFactory, this is built only by createAlertDialogBuilder once the
     * HONEYCOMB check has passed. fullScreen picks the dark theme.
     */
    static class HoloAlertDialogBuilder extends AlertDialog.Builder {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public HoloAlertDialogBuilder(Context context, boolean fullScreen) {
            super(context, fullScreen ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        }

    }

    /**
     * Defaults: no file name and no extra headers.
     */
    public static long openUrl(String url, String mimeType, Context context, boolean hasAds) {
        return openUrl(url, mimeType, context, hasAds, null, null);
    }

    public static long openUrl(String url, String mimeType, Context context, boolean hasAds, String fileName, List<NameValuePair> headers) {
        return openUrl(url, mimeType, context, hasAds, fileName, headers, true);
    }

    /**
     * Defaults: isDownloadPage is true and isUseRatePostReport is false.
     */
    public static long openUrl(String url, String mimeType, Context context, boolean hasAds, String fileName, List<NameValuePair> headers, boolean isDownloadDir) {
        return openUrl(url, mimeType, context, hasAds, fileName, headers, isDownloadDir, true, false);
    }

    /**
     * Returns the id from DownloadUrlHandler when it is zero or more. Otherwise it hands the URL
     * to any app through ACTION_VIEW and returns -1, even if that activity starts. An empty URL or
     * a null context does nothing and returns -1.
     */
    public static long openUrl(String url, String mimeType, Context context, boolean hasAds, String fileName, List<NameValuePair> headers, boolean isDownloadDir, boolean isDownloadPage, boolean isUseRatePostReport) {
        long ret = -1;
        if (!StringUtils.isEmpty(url) && context != null) {
            boolean downloaded = false;
            // Below GINGERBREAD the download handler is never tried, so every URL goes to the
            // ACTION_VIEW fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                long downloadId = DownloadUrlHandler.startDownload(url, mimeType, hasAds, context, fileName, headers, isDownloadDir);
                if (downloadId >= 0) {
                    ret = downloadId;
                    downloaded = true;
                }
            }
            if (!downloaded) {
                try {
                    Uri uri = Uri.parse(url);
                    // let another app handle the url
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // no activity may handle the intent
                }
            }
        }
        return ret;
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context, boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoloAlertDialogBuilder(context, fullscreen);
        } else {
            return new AlertDialog.Builder(context);
        }
    }

    /**
     * Returns the shown dialog only when a confirmation is needed. It returns null for bad input
     * or when the host skips the confirmation, in which case the download starts at once.
     */
    public static AlertDialog showDownloadConfirmDialog(Context context, ArticleHost host, String url,
                                                        final String userAgent, String dir, String extra, long id) {
        AlertDialog dialog = null;
        if (context == null || host == null || StringUtils.isEmpty(url)) {
            return dialog;
        }
        if (host.skipDownloadConfirm(url)) {
            openUrlWithUserAgent(context, url, userAgent, dir, extra, id);
        } else {
            AlertDialog.Builder builder = host.createDialogBuilder(context);
            builder.setTitle(url).setMessage(ResourcesId.inst().getId("string", "file_download_confirm"));
            builder.setNegativeButton(ResourcesId.inst().getId("string", "label_cancel"), null);
            // The listener captures the method parameters, so they must stay unassigned inside
            // this method for the anonymous class to compile.
            builder.setPositiveButton(ResourcesId.inst().getId("string", "label_confirm"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openUrlWithUserAgent(context, url, userAgent, dir, extra, id);
                }
            });
            dialog = builder.show();
        }
        return dialog;
    }

    /**
     * extra becomes the download file name. A User-Agent header is sent only when the agent string
     * is non-empty. The download always targets the download directory.
     */
    private static void openUrlWithUserAgent(Context context, String url, String userAgent, String dir, String extra, long id) {
        List<NameValuePair> headers = null;
        if (!StringUtils.isEmpty(userAgent)) {
            headers = new ArrayList<NameValuePair>();
            headers.add(new NameValuePair("User-Agent", userAgent));
        }
        AppUtil.openUrl(url, null, context, false, extra, headers, true);
    }

    /**
     * Tries sources in order: the given WebView's own agent, the cached value, the platform
     * default via JellyBeanMR1V17Compat, and last a temporary WebView. Each non-empty hit updates
     * the cache. May return null when all of them fail.
     */
    public static String getUserAgent(Context context, WebView webview) {
        String userAgent = null;
        if (webview != null) {
            userAgent = webview.getSettings().getUserAgentString();
            if (!StringUtils.isEmpty(userAgent)) {
                AppUtil.userAgent = userAgent;
                return userAgent;
            }
        }
        if (!StringUtils.isEmpty(AppUtil.userAgent)) {
            return AppUtil.userAgent;
        }
        userAgent = JellyBeanMR1V17Compat.getWebViewDefaultUserAgent(context);
        if (!StringUtils.isEmpty(userAgent)) {
            AppUtil.userAgent = userAgent;
            return userAgent;
        }
        // last resort, tried only once: read the user agent from a temporary WebView
        if (!userAgentInitAttempted) {
            // The temporary WebView is skipped whenever a WebView was passed in, even one whose
            // agent string was empty, and the flag stays false in that case.
            if (webview == null) {
                if (context != null && context instanceof Activity) {
                    userAgentInitAttempted = true;
                    try {
                        // Needs an Activity context. Any failure while building it is swallowed,
                        // and the method then returns null.
                        WebView tmpWeb = new WebView(context);
                        userAgent = tmpWeb.getSettings().getUserAgentString();
                        AppUtil.userAgent = userAgent;
                    } catch (Throwable e) {
                    }
                }
            }
        }
        return userAgent;
    }

    /**
     * Stores the reference as given. It is read only by downloadImages.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Active only in debug builds. It logs the current index, the list size and the can-go-back
     * checks for one and two steps, then the URL of each history entry in order.
     */
    public static void logBackForwardList(WebView webView, String tag, String msg) {
        if (BuildConfigValue.inst().DEBUG()) {
            if (webView != null) {
                WebBackForwardList backForwardList = webView.copyBackForwardList();
                if (backForwardList != null) {
                    Logger.v(tag, "BackForwardList " + msg + " " + backForwardList.getCurrentIndex() + " " + backForwardList.getSize() + " " + webView.canGoBack() + " " + webView.canGoBackOrForward(-1) + " " + webView.canGoBackOrForward(-2));
                    for (int i = 0; i < backForwardList.getSize(); i++) {
                        WebHistoryItem item = backForwardList.getItemAtIndex(i);
                        Logger.v(tag, "history " + i + " " + (item != null ? item.getUrl() : null));
                    }
                }
            }
        }
    }

    /**
     * Only http and https URLs are passed through NetworkStatsReporter.processUrl and may carry a
     * Referer. Other schemes have any Referer dropped. When no Referer is given for an http web
     * page, the one from ArticleHost is used.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void loadUrl(String url, WebView webView, String referer, boolean isWebPage) {
        if (webView != null && !StringUtils.isEmpty(url)) {
            boolean isHttp = isHttpUrl(url);
            Context context = webView.getContext();
            if (isHttp && context != null) {
                url = NetworkStatsReporter.inst().processUrl(url);
            }
            if (isHttp && isWebPage && StringUtils.isEmpty(referer)) {
                referer = ArticleHost.getInstance().getReferer();
            }
            if (!isHttp) {
                referer = null;
            }
            if (!StringUtils.isEmpty(referer)) {
                // on 4.4.3 and 4.4.4 the referer is passed as base url of a redirecting page instead of a header
                if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                    // javascript: URLs are evaluated directly here, because the redirect page
                    // below would not run them as script.
                    if (url != null && url.startsWith("javascript:")) {
                        webView.evaluateJavascript(url, null);
                    } else {
                        // The url is placed inside a JavaScript string quoted and escaped as JSON.
                        webView.loadDataWithBaseURL(referer, "<script>window.location.href=" + JSONObject.quote(url) + ";</script>", "text/html", "utf-8", null);
                    }
                } else {
                    // On other releases the Referer goes as an extra HTTP header of loadUrl.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("Referer", referer);
                    // evaluateJavascript exists only from KITKAT. Below that, javascript: URLs go
                    // through loadUrl.
                    if (url != null && url.startsWith("javascript:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(url, null);
                    } else {
                        webView.loadUrl(url, map);
                    }
                }
            } else {
                if (url != null && url.startsWith("javascript:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(url, null);
                } else {
                    webView.loadUrl(url);
                }
            }
        }
    }

    public static boolean isMarshmallowOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * @param maxBytes   values <= 0 use the default limit
     * @param errorLabel debug usage
     * @return false if failed to download
     */
    public static boolean downloadImages(Context context, int maxBytes, String errorLabel, String url, String dir,
                                         String tmpDir, String fileName, IDownloadPublisher<String> publisher, TaskInfo taskInfo) throws DownloadFileTooLargeException, IOException {
        // The publish key defaults to the file name.
        return downloadImages(context, maxBytes, errorLabel, url, dir,
                tmpDir, fileName, publisher, fileName, taskInfo);
    }

    /**
     * @param maxBytes   values <= 0 use the default limit
     * @param errorLabel debug usage
     * @return false if failed to download
     */
    public static boolean downloadImages(final Context context, int maxBytes, String errorLabel, String url, final String dir,
                                         final String tmpDir, final String fileName, final IDownloadPublisher<String> publisher, String publishKey, TaskInfo taskInfo) throws DownloadFileTooLargeException, IOException
    {
        // Wraps the single URL in an ImageInfo list built by ImageItem, using errorLabel.
        return downloadImages(context, maxBytes, errorLabel, ImageItem.toImageInfoList(errorLabel, url), dir,
                tmpDir, fileName, publisher, publishKey, taskInfo);
    }

    /**
     * Tries at most three of the given urls.
     *
     * @param context      falls back to the app context when null
     * @param maxImageSize values <= 0 use a limit of 10 MB
     * @return false when downloading failed or was canceled
     */
    public static boolean downloadImages(Context context, int maxImageSize, String errorLabel, List<ImageInfo> urls, String dir,
                                         final String tmpDir, final String fileName, final IDownloadPublisher<String> publisher, final String publishKey, final TaskInfo taskInfo) throws DownloadFileTooLargeException, IOException {
        // Tries the URLs in order and stops at the first success. It also stops when downloadFile
        // returns false, when the device is offline, or after three non-empty URLs.
        // IOException-type failures move on to the next URL, and any other throwable is rethrown.
        // For example, with URLs a, b, c, d, where a and b throw IOException and c returns false,
        // the result is false and d is never tried.
        boolean downloaded = false;

        int tryCount = 0;
        final int MAX_TRY_COUNT = 3;
        // 10 * 1024 * 1024 = 10485760 bytes.
        int maxSize = 10 * 1024 * 1024;
        if (maxImageSize > 0) {
            maxSize = maxImageSize;
        }
        if (urls != null && !urls.isEmpty()) {
            if(context == null) {
                // appContext may be null too. Then connectivity checks are skipped and the first
                // IOException ends the loop.
                context = appContext;
            }

            for (ImageInfo imageInfo : urls) {
                if (imageInfo != null) {
                    final String url = imageInfo.url;
                    if (!StringUtils.isEmpty(url)) {

                        // Only null-free, non-empty URLs count as attempts, so blank entries do
                        // not use up the three tries.
                        if (++tryCount > MAX_TRY_COUNT) {
                            break;
                        }

                        if (Logger.debug()) {
                            Logger.v("AppUtil", "try image: " + errorLabel + " " + url);
                        }
                        // Single-element arrays act as out parameters that downloadFile and
                        // checkHttpRequestException fill with the error text and the status code.
                        String[] exceptionString = new String[1];
                        int[] statusCodes = new int[1];
                        long t1 = System.currentTimeMillis();
                        try {
                            // don't retry without a connection
                            if (context != null) {
                                if (!NetworkUtils.isNetworkAvailable(context)) {
                                    break;
                                }
                            }

                            downloaded = NetworkUtils.downloadFile(maxSize, url, dir, tmpDir, fileName, publisher, publishKey, taskInfo, imageInfo.downloadOption, exceptionString, statusCodes);
                            long t2 = System.currentTimeMillis();
                            long t = t2 - t1;
                            // A false result is final, with no next URL. It is reported with
                            // category 1 unless the task was canceled.
                            if (!downloaded) {
                                if (taskInfo == null || !taskInfo.isCanceled()) {
                                    NetworkStatsReporter.inst().reportDownload(url, t, statusCodes[0], 1, exceptionString[0], null);
                                }
                                break;
                            }

                            try {
                                // The file is looked up as dir/fileName, so this size only counts
                                // when downloadFile stored it under that name.
                                File f = new File(dir, fileName);
                                if (f.isFile()) {
                                    final long length = f.length();
                                    if (length > 0) {
                                        ArticleHost.downloadedBytes.addAndGet(length);
                                        // When no status code came back, the file size stands in
                                        // for it if it fits in an int. For example, a 2048-byte
                                        // file reports 2048.
                                        if (statusCodes[0] <= 0) {
                                            if (length < Integer.MAX_VALUE) {
                                                statusCodes[0] = (int) length;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // Success is reported with category 200 after the size bookkeeping
                            // above.
                            NetworkStatsReporter.inst().reportDownload(url, t, statusCodes[0], 200, exceptionString[0], null);

                            NetworkStatsReporter.inst().onDownloadSuccess();
                            // report the loading time for a sample of downloads
                            if (context != null) {
                                Random random = new Random();
                                // nextInt(10) < 3 samples about 30 percent of successful
                                // downloads. A network type of 0 is never reported.
                                if (random.nextInt(10) < 3) {
                                    int netType = NetworkUtils.getNetworkType(context).getValue();
                                    if (netType != 0) {
                                        NetworkStatsReporter.inst().reportLoadTime(url, netType, t);
                                    }
                                }
                            }
                            break;
                        } catch (Throwable e) {
                            long t2 = System.currentTimeMillis();
                            long t = t2 - t1;
                            int netStatsCategory = NetworkUtils.checkHttpRequestException(e, exceptionString);
                            NetworkStatsReporter.inst().reportDownload(url, t, statusCodes[0], netStatsCategory, exceptionString[0], e);

                            boolean retryEnable = false;
                            // SocketException and SocketTimeoutException are both IOException
                            // subclasses, so any IOException makes the failure retryable.
                            if (e instanceof java.net.SocketException
                                    || e instanceof IOException
                                    || e instanceof SocketTimeoutException) {
                                retryEnable = true;
                            }
                            if (retryEnable) {
                                // Without any context there is no connectivity check, so the loop
                                // stops rather than retrying blindly.
                                if (context == null) {
                                    break;
                                }
                                NetworkStatsReporter.inst().onDownloadFailure();
                                // don't retry without a connection
                                if (!NetworkUtils.isNetworkAvailable(context)) {
                                    break;
                                }
                                NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);
                                // The network type is sent as 0 when it is null or NONE.
                                NetworkStatsReporter.inst().reportNetworkError(url, networkType == null || networkType == NetworkUtils.NetworkType.NONE ? 0 : networkType.getValue(), netStatsCategory);

                                Logger.v("AppUtil", "failed to load image: " + url + " " + e);
                            } else {
                                // Non-IO throwables, including unchecked ones, reach the caller
                                // only after they have been reported above.
                                throw e;
                            }
                        }
                    }
                }
            }
        }

        return downloaded;
    }

    /**
     * Checks the deep link first. It then tries an intent whose action is a fixed prefix plus the
     * download URL's scheme, and last an intent carrying the URL as its data. For example, an
     * https download URL gives an action ending in ".https".
     */
    public static boolean isAppInstalled(Context context, String deepLink, String downloadUrl)
    {
        boolean result = false;
        if (!StringUtils.isEmpty(deepLink) && ToolUtils.isInstalledApp(context, deepLink))
        {
            result = true;
        }
        else
        {
            if (!StringUtils.isEmpty(downloadUrl))
            {
                Uri uri = Uri.parse(downloadUrl);
                String scheme = uri.getScheme();
                String uriString = "com.ss.android.sdk." + scheme;
                Intent intent = new Intent(uriString);
                result = ToolUtils.isInstalledApp(context, intent);
                if (!result)
                {
                    intent = new Intent();
                    intent.setData(uri);
                    result = ToolUtils.isInstalledApp(context, intent);
                }
            }
        }
        return result;
    }

    public static boolean tryOpenUrl(Context context, String url, String pkg, Class<?> browser) {
        return AdsAppBaseActivity.tryOpenUrl(context, url, pkg, browser);
    }

    /**
     * Downloads the apk at url as appName.apk.
     *
     * @return the download id, or -1 if the url was handed to another app instead
     */
    public static long downloadApp(String url, String appName, Context context, boolean hasAds) {
        // Saves the file as appName plus ".apk". Through the overload chain it uses the download
        // directory and sends no headers.
        return openUrl(url, CommonConstants.MIME_APK, context, hasAds, appName + ".apk", null);
    }

    public static boolean isValidUrl(String url) {
        return isHttpUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isHttpUrl(String url) {
        return !StringUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static ProgressDialog createProgressDialog(Context context, boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return ProgressDialogFactory.create(context, fullscreen);
        } else {
            return new ProgressDialog(context);
        }
    }

    /**
     * Below M this always returns true. If the check throws, the initial true is returned as well.
     */
    public static boolean checkPermissionGranted(Context context, String permission) {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // permissions are only checked from M on
                ret = ContextCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED;

            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
        }
        return ret;
    }
}
