/*
 * Offers one shared reporter whose report methods only write debug logs and whose processUrl
 * returns urls unchanged, plus factory proxies for EventLogger. At class load, if the named class
 * exists and instantiates as an EventLogger, it becomes the delegate. Every proxy call is
 * forwarded to that delegate, and returns null when there is no delegate or the call throws.
 */
package com.ss.union.sdk.article.base.image;

import com.ss.union.gamecommon.lifecycle.EventLogger;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ToolUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NetworkStatsReporter {
    /**
     * Stays null when the class is absent, fails to instantiate, or is not an EventLogger.
     */
    private static EventLogger commonHandler = null;
    private static InvocationHandler proxyInvocationHandler;

    static {
        if (ToolUtils.isClass("com.ss.union.sdk.common.a")) {
            Object handler;
            try {
                handler = Class.forName("com.ss.union.sdk.common.a").newInstance();
                if (handler instanceof EventLogger) {
                    commonHandler = (EventLogger) handler;
                }
            } catch (Throwable e) {
                Logger.w("CommonDependencyManager", "load CommonDependencyHandler exception: " + e);
            }
        }
        proxyInvocationHandler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Object result = null;
                if (commonHandler != null) {
                    try {
                        // Any throwable from the reflective call, including the delegate's own
                        // exceptions, turns into a null result.
                        result = method.invoke(commonHandler, args);
                    } catch (Throwable e) {
                        result = null;
                    }
                }

                return result;
            }
        };
    }

    private static final NetworkStatsReporter instance = new NetworkStatsReporter();

    public static NetworkStatsReporter inst() {
        return instance;
    }

    /**
     * Hook to rewrite a url before it is loaded; urls are loaded as given.
     */
    public String processUrl(String url) {
        return url;
    }

    public void reportDownload(String url, long durationMillis, int status, int category, String error, Throwable e) {
        Logger.d("NetworkStatsReporter", "download " + url + " " + durationMillis + "ms status=" + status
                + " category=" + category + (error != null ? " error=" + error : ""));
    }

    public void onDownloadSuccess() {
        Logger.d("NetworkStatsReporter", "download succeeded");
    }

    public void onDownloadFailure() {
        Logger.d("NetworkStatsReporter", "download failed");
    }

    public void reportLoadTime(String url, int netType, long durationMillis) {
        Logger.d("NetworkStatsReporter", "load time " + url + " net=" + netType + " " + durationMillis + "ms");
    }

    public void reportNetworkError(String url, int netType, int category) {
        Logger.d("NetworkStatsReporter", "network error " + url + " net=" + netType + " category=" + category);
    }

    /**
     * Each call returns a new proxy, but all of them share the one handler and delegate.
     */
    public static EventLogger createProxy() {
        return (EventLogger) Proxy.newProxyInstance(NetworkStatsReporter.class.getClassLoader(), new Class[]{EventLogger.class}, proxyInvocationHandler);
    }

}
