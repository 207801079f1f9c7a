package com.ss.union.gamecommon.netlib;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ss.union.b.ab;
import com.ss.union.b.u;
import com.ss.union.b.z;
import com.ss.union.gamecommon.cache.CookieCache;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.login.sdk.LoginConfig;

import java.io.IOException;
import java.util.List;

/**
 * Sends the stored cookies with each request and stores any cookies the response sets, mirroring
 * each one into both the Cookie and X-SS-Cookie headers.
 */
public class CookieInterceptor implements u {
    public static String TAG = CookieInterceptor.class.getSimpleName();
    private CookieManager cookieManager;

    private CookieCache cookieCache;

    CookieInterceptor() {
        this.cookieManager = NetworkUtils.tryNecessaryInit();
        cookieCache = new CookieCache();
    }

    /**
     * The platform cookie jar is tried first; the local cache is only a fallback when the jar has
     * nothing for this URL.
     */
    private z addCookies(z request) {
        z.a builder = request.e();
        String cookie = cookieManager.getCookie(request.a().toString());
        Logger.d(TAG, "request cookie:" + cookie);
        if (!TextUtils.isEmpty(cookie)) {
            builder.b("Cookie", cookie);
            builder.b("X-SS-Cookie", cookie);
        } else {
            //add cookie from local cache
            if (cookieCache != null) {
                String localCookie = cookieCache.getCookie();
                if (!TextUtils.isEmpty(localCookie)) {
                    // Seeds the jar from the cache so later requests to this URL find the cookie
                    // there.
                    cookieManager.setCookie(request.a().toString(), localCookie);
                }
                // This runs even when the cached cookie is empty, so both headers may be set to an
                // empty or null value.
                builder.b("Cookie", localCookie);
                builder.b("X-SS-Cookie", localCookie);
            }

        }
        return builder.b();
    }

    private void saveCookies(z request, ab response) {
        // Responses from the log URLs do not update the cookies.
        if (request.a().toString().startsWith(LoginConfig.LOG)
                || request.a().toString().startsWith(LoginConfig.LOG_BACKUP)

                ) {
            Logger.d(TAG, "handleResponseCookie，is log url return ");
        } else {
            List<String> cookies = response.a("Set-Cookie");
            // X-SS-Set-Cookie is read only when no standard Set-Cookie header is present.
            if (cookies.isEmpty()) {
                cookies = response.a("X-SS-Set-Cookie");
            }
            for (int i = 0; i < cookies.size(); i++) {
                cookieManager.setCookie(request.a().toString(), cookies.get(i));
                //save cookie in local cache
                if (cookieCache != null) {
                    cookieCache.saveCookie(cookies.get(i));
                }
            }
        }
    }


    @Override
    public ab a(a chain) throws IOException {
        z request = chain.a();
        // Cookies are added before the call and saved after it, so a response's cookies only
        // affect later requests.
        request = addCookies(request);
        ab response = chain.a(request);
        saveCookies(request, response);
        return response;
    }
}
