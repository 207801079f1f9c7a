package com.ss.union.sdk.article.base.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringUtils;

/**
 * Opens urls coming from pages: http(s) and sslocal://webview?url=… in the given in-app browser
 * activity, anything else through ACTION_VIEW (limited to pkg when given).
 */
public class AdsAppBaseActivity {

    private static final String TAG = "AdsAppBaseActivity";

    public static void openUrl(Activity activity, String url, String pkg, Class<?> browser) {
        start(activity, url, pkg, browser);
    }

    /**
     * Opens url as openUrl does.
     *
     * @return true if an activity was started for it
     */
    public static boolean tryOpenUrl(Context context, String url, String pkg, Class<?> browser) {
        return start(context, url, pkg, browser);
    }

    /**
     * localsdk:// is another spelling of the internal sslocal:// scheme.
     */
    public static String convertSchemeUrl(String url) {
        if (url != null && url.startsWith("localsdk://")) {
            return "sslocal://" + url.substring("localsdk://".length());
        }
        return url;
    }

    private static boolean start(Context context, String url, String pkg, Class<?> browser) {
        // A null context or an empty url starts nothing and returns false.
        if (context == null || StringUtils.isEmpty(url)) {
            return false;
        }
        try {
            url = convertSchemeUrl(url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            Intent intent;
            // Without a browser class, http(s) and sslocal urls fall through to the ACTION_VIEW
            // branch.
            if (browser != null && ("http".equals(scheme) || "https".equals(scheme))) {
                intent = new Intent(context, browser);
                intent.setData(uri);
            } else if (browser != null && "sslocal".equals(scheme) && "webview".equals(uri.getHost())
                    && !StringUtils.isEmpty(uri.getQueryParameter("url"))) {
                intent = new Intent(context, browser);
                intent.setData(Uri.parse(uri.getQueryParameter("url")));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!StringUtils.isEmpty(pkg)) {
                    intent.setPackage(pkg);
                }
            }
            // A context that is not an activity cannot start an activity in its own task, so the
            // intent is put in a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.w(TAG, "open " + url + " exception: " + e);
            return false;
        }
    }
}
