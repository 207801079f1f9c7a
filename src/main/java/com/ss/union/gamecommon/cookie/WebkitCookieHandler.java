/*
 * Bridges java.net cookie handling to the WebView CookieManager. get returns its stored cookie
 * string as one Cookie header, and put writes every Set-Cookie or Set-Cookie2 value from a
 * response into it.
 */
package com.ss.union.gamecommon.cookie;

import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * java.net cookie handler backed by the WebView cookie store, so URL connections and WebViews
 * share one set of cookies.
 */
public class WebkitCookieHandler extends CookieHandler {

    private final CookieManager cookieManager;

    public WebkitCookieHandler(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // A null URI or manager yields no headers rather than an error.
        if (uri == null || cookieManager == null) {
            return Collections.emptyMap();
        }
        String cookie = cookieManager.getCookie(uri.toString());
        if (TextUtils.isEmpty(cookie)) {
            return Collections.emptyMap();
        }
        // All cookies for the URL arrive as one joined string from CookieManager and are passed on
        // as a single Cookie value.
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null || cookieManager == null) {
            return;
        }
        String url = uri.toString();
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            String name = entry.getKey();
            if (name == null || entry.getValue() == null) {
                continue;
            }
            // Header names are matched case-insensitively, so "set-cookie" is also stored.
            if (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2")) {
                for (String value : entry.getValue()) {
                    // Each value is set separately against the full request URL.
                    cookieManager.setCookie(url, value);
                }
            }
        }
    }
}
