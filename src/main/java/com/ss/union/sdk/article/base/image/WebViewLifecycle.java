package com.ss.union.sdk.article.base.image;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Web view steps tied to the host activity's lifecycle.
 */
public class WebViewLifecycle {

    /**
     * When the activity is finishing, stops loading and switches to a blank page so media on the
     * page stops playing.
     */
    public static void onPause(Activity activity, WebView webView) {
        // Only a finishing activity is blanked. An ordinary pause keeps the page so it resumes as
        // it was.
        if (activity == null || webView == null || !activity.isFinishing()) {
            return;
        }
        // Any failure is ignored because the activity is going away either way.
        try {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        } catch (Exception e) {
        }
    }
}
