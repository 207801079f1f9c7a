package com.ss.union.gamecommon.util;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * The platform's default WebView user agent, read without creating a WebView.
 */
public class JellyBeanMR1V17Compat {

    private JellyBeanMR1V17Compat() {
    }

    /**
     * Null when the WebView provider cannot be reached.
     */
    public static String getWebViewDefaultUserAgent(Context context) {
        try {
            // Throwable is caught, so errors while loading the WebView provider also yield null.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            return null;
        }
    }
}
