package com.ss.union.gamecommon.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.sdk.common.AppEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the cookies the API servers set, one "name=value" per cookie name, as a fallback for
 * when the WebView cookie store has none. They are kept in SharedPreferences once the SDK has
 * registered its app context; until then only in memory.
 */
public class CookieCache {

    private static final String SP_NAME = "ss_api_cookies";

    /**
     * Insertion order is kept, so getCookie joins cookies in the order their names first arrived.
     * A new value for a name keeps its place.
     */
    private final Map<String, String> mCookies = new LinkedHashMap<>();
    private SharedPreferences mPrefs;

    /**
     * The stored cookies joined with "; ", or "" when there are none.
     */
    public synchronized String getCookie() {
        // Called for its side effect: stored cookies are loaded on the first call after the app
        // context is known.
        getPrefs();
        if (mCookies.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String cookie : mCookies.values()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(cookie);
        }
        return sb.toString();
    }

    /**
     * Keeps the "name=value" part of a Set-Cookie header; its attributes are not kept.
     */
    public synchronized void saveCookie(String setCookie) {
        if (setCookie == null) {
            return;
        }
        // "sid=abc; Path=/; HttpOnly" keeps "sid=abc" under the name "sid".
        int end = setCookie.indexOf(';');
        String pair = (end >= 0 ? setCookie.substring(0, end) : setCookie).trim();
        int eq = pair.indexOf('=');
        // A pair with no '=' or with an empty name, such as "=x", is ignored.
        if (eq <= 0) {
            return;
        }
        String name = pair.substring(0, eq).trim();
        mCookies.put(name, pair);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putString(name, pair).apply();
        }
    }

    /**
     * Opens the preferences on first use after the app context is known, merging the stored
     * cookies under those already received in memory.
     */
    private SharedPreferences getPrefs() {
        if (mPrefs == null) {
            AppEnvironment environment = NetworkUtils.getAppContext();
            Context context = environment != null ? environment.getContext() : null;
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                // Stored cookies go in first; those received in memory before the context was
                // known then replace them by name.
                Map<String, String> merged = new LinkedHashMap<>();
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    // Values that are not strings are skipped.
                    if (entry.getValue() instanceof String) {
                        merged.put(entry.getKey(), (String) entry.getValue());
                    }
                }
                SharedPreferences.Editor editor = prefs.edit();
                for (Map.Entry<String, String> entry : mCookies.entrySet()) {
                    merged.put(entry.getKey(), entry.getValue());
                    editor.putString(entry.getKey(), entry.getValue());
                }
                editor.apply();
                mCookies.clear();
                mCookies.putAll(merged);
                // Set only once a context exists. Until then every call tries again and cookies
                // live only in memory.
                mPrefs = prefs;
            }
        }
        return mPrefs;
    }
}
