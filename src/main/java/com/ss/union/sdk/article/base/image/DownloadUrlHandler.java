/*
 * startDownload checks the scheme, fills in a DownloadManager request with headers, mime type,
 * title and destination, and enqueues it. Every failure, including exceptions thrown while
 * building the request, ends in -1.
 */
package com.ss.union.sdk.article.base.image;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringUtils;

import java.util.List;

/**
 * Hands a url to the system DownloadManager.
 */
public class DownloadUrlHandler {

    private static final String TAG = "DownloadUrlHandler";

    /**
     * @param hasAds        shown in the system downloads list only when false
     * @param toDownloadDir true for the public Downloads directory, false for the app's own
     * @return the download id, or -1 if the DownloadManager did not take the url
     */
    public static long startDownload(String url, String mimeType, boolean hasAds, Context context, String fileName,
                                     List<NameValuePair> headers, boolean toDownloadDir) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Only http and https are accepted; any other scheme, or a url without one, returns -1
            // before the system service is used.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return -1;
            }
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                return -1;
            }
            if (StringUtils.isEmpty(fileName)) {
                // When no file name is given, one is guessed from the url and the mime type,
                // typically the last path segment.
                fileName = URLUtil.guessFileName(url, null, mimeType);
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            if (headers != null) {
                // Headers are added in list order, and each one is sent with the download request.
                for (NameValuePair header : headers) {
                    request.addRequestHeader(header.getName(), header.getValue());
                }
            }
            if (!StringUtils.isEmpty(mimeType)) {
                request.setMimeType(mimeType);
            }
            request.setTitle(fileName);
            request.setVisibleInDownloadsUi(!hasAds);
            // The notification stays visible while the download runs and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The public Downloads directory is shared storage; the alternative is the Downloads
            // folder inside the app's own external files area.
            if (toDownloadDir) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            // enqueue returns the id the DownloadManager assigned, which can be used to query or
            // cancel the download.
            return manager.enqueue(request);
        } catch (Exception e) {
            Logger.w(TAG, "download " + url + " exception: " + e);
            return -1;
        }
    }
}
