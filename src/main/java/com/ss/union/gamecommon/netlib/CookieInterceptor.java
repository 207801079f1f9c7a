/*
 * Attaches and stores cookies for every request through Android's WebView CookieManager, backed by
 * a local CookieCache. Before a request goes out, addCookies attaches the cookies stored for its
 * URL, falling back to the cache. After the response returns, saveCookies writes any returned
 * cookies into both stores. Both steps run around chain.proceed, so a cookie set by one response
 * is sent on the next request to the same URL.
 */
package com.ss.union.gamecommon.netlib;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ss.union.gamecommon.cache.CookieCache;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.login.sdk.LoginConfig;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CookieInterceptor implements Interceptor {
    public static String TAG = CookieInterceptor.class.getSimpleName();
    /**
     * Obtained from NetworkUtils.tryNecessaryInit(). It is used both to read cookies per URL and
     * to store new ones.
     */
    private CookieManager cookieManager;

    /**
     * Local copy of cookies, consulted only when the CookieManager has none for the URL.
     */
    private CookieCache cookieCache;

    CookieInterceptor() {
        this.cookieManager = NetworkUtils.tryNecessaryInit();
        cookieCache = new CookieCache();
    }

    private Request addCookies(Request request) {
        Request.Builder builder = request.newBuilder();
        String cookie = cookieManager.getCookie(request.url().toString());
        Logger.d(TAG, "request cookie:" + cookie);
        if (!TextUtils.isEmpty(cookie)) {
            // The same cookie string is sent under both the standard name and the X-SS-Cookie
            // name.
            builder.addHeader("Cookie", cookie);
            builder.addHeader("X-SS-Cookie", cookie);
        } else {
            //add cookie from local cache
            if (cookieCache != null) {
                String localCookie = cookieCache.getCookie();
                if (!TextUtils.isEmpty(localCookie)) {
                    // Seeding the CookieManager from the cache lets later requests to this URL
                    // find the cookie there directly.
                    cookieManager.setCookie(request.url().toString(), localCookie);
                }
                // This runs even when the cached cookie is empty, so both headers may be set to an
                // empty value.
                builder.addHeader("Cookie", localCookie);
                builder.addHeader("X-SS-Cookie", localCookie);
            }

        }
        return builder.build();
    }

    private void saveCookies(Request request, Response response) {
        // Responses from the log URLs do not update the cookies.
        if (request.url().toString().startsWith(LoginConfig.LOG)
                || request.url().toString().startsWith(LoginConfig.LOG_BACKUP)

                ) {
            Logger.d(TAG, "handleResponseCookie，is log url return ");
        } else {
            // X-SS-Set-Cookie is read only when there are no Set-Cookie headers. Each value is
            // stored for the request URL and also saved to the cache.
            List<String> cookies = response.headers("Set-Cookie");
            if (cookies.isEmpty()) {
                cookies = response.headers("X-SS-Set-Cookie");
            }
            for (int i = 0; i < cookies.size(); i++) {
                cookieManager.setCookie(request.url().toString(), cookies.get(i));
                //save cookie in local cache
                if (cookieCache != null) {
                    cookieCache.saveCookie(cookies.get(i));
                }
            }
        }
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        request = addCookies(request);
        Response response = chain.proceed(request);
        saveCookies(request, response);
        return response;
    }
}
