package com.ss.union.gamecommon.util;

import android.webkit.WebView;

/**
 * Pauses and resumes a WebView with its host screen; a null WebView is ignored.
 */
public class HoneyCombV11Compat {

    private HoneyCombV11Compat() {
    }

    /**
     * Calls should come in pairs: a WebView paused here stays paused until resumeWebView.
     */
    public static void pauseWebView(WebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }

    public static void resumeWebView(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }
}
