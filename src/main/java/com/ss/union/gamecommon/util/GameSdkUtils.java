/*
 * Static helpers for an SDK: chained hash-code arithmetic, resource string lookup, ActivityManager
 * checks for running tasks and services, a package-uid lookup, and URL form encoding of name/value
 * pairs. The boolean and Object hash overloads reduce to the int form. getPackageUid gives the
 * kind of uid that isProcessRunning compares against each service's uid.
 */
package com.ss.union.gamecommon.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.ss.union.gamecommon.netlib.INameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class GameSdkUtils {
    /**
     * The private constructor keeps the class a holder of static members only.
     */
    private GameSdkUtils() {
    }

    private static final String PARAMETER_SEPARATOR = "&";
    private static final String NAME_VALUE_SEPARATOR = "=";

    /**
     * Maps true to 1 and false to 0 before mixing, so hashCode(HASH_SEED, true) gives 17 * 37 + 1
     * = 630.
     */
    public static int hashCode(int hashcode, boolean b) {
        return GameSdkUtils.hashCode(hashcode, b ? 1 : 0);
    }

    /**
     * Multiplies the running hash by HASH_OFFSET and adds the next value, and overflow wraps as
     * Java int arithmetic does. Starting from HASH_SEED with values 3 then 4 gives (17 * 37 + 3) *
     * 37 + 4 = 23388.
     */
    public static int hashCode(int hashcode, int i) {
        return hashcode * HASH_OFFSET + i;
    }

    /**
     * A null object contributes 0, the same as false.
     */
    public static int hashCode(int hashcode, Object obj) {
        return GameSdkUtils.hashCode(hashcode, obj != null ? obj.hashCode() : 0);
    }

    /**
     * Returns an empty string instead of looking anything up when no context is given.
     */
    public static String getString(Context context, int resId) {
        if (context != null) {
            return context.getResources().getString(resId);
        }
        return "";
    }

    /**
     * Scans at most 100 running tasks and returns true as soon as one task's base activity belongs
     * to appPackage.
     */
    public static boolean isAppRunning(Context context, String appPackage) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(100);
        if (runningTaskInfos.size() > 0) {
            Iterator<ActivityManager.RunningTaskInfo> iterator = runningTaskInfos.iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningTaskInfo info = iterator.next();
                if (info.baseActivity.getPackageName().equals(appPackage)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans at most 200 running services and returns true when any of them runs under the given
     * uid, such as one obtained from getPackageUid.
     */
    public static boolean isProcessRunning(Context context, int uid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(200);
        if (runningServiceInfos.size() > 0) {
            Iterator<ActivityManager.RunningServiceInfo> iterator = runningServiceInfos.iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningServiceInfo info = iterator.next();
                if (uid == info.uid)
                    return true;
            }
        }

        return false;
    }

    public static final int HASH_SEED = 17;
    public static final int HASH_OFFSET = 37;
    public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final int SC_OK = 200;
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String COOKIE = "Cookie";
    public static final String COOKIE2 = "Cookie2";
    public static final String SET_COOKIE2 = "Set-Cookie2";
    public static final String USER_AGENT = "User-Agent";
    public static final String UTF_8 = "UTF-8";

    /**
     * A null charset falls back to ISO-8859-1. An unsupported charset name surfaces as an
     * unchecked IllegalArgumentException instead of the checked exception.
     */
    private static String encode(String content, String charset) {
        try {
            return URLEncoder.encode(content,
                    charset != null ? charset : DEFAULT_CONTENT_CHARSET);
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

    private static String decode(String content, String charset) {
        try {
            return URLDecoder.decode(content,
                    charset != null ? charset : DEFAULT_CONTENT_CHARSET);
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

    /**
     * Joins parameters into an application/x-www-form-urlencoded body, with each name and value
     * encoded by encode. A null value still writes its name and '=', so [("a","1 2"),("b",null)]
     * becomes "a=1+2&b=". An empty list gives "".
     */
    public static String format(
            final List<? extends INameValuePair> parameters, String charset) {
        final StringBuilder result = new StringBuilder();
        for (final INameValuePair parameter : parameters) {
            final String encodedName = encode(parameter.getName(), charset);
            final String value = parameter.getValue();
            final String encodedValue = value != null ? encode(value, charset) : "";
            // Each pair appends at least '=', so from the second pair on the builder is non-empty
            // and a separator goes only between pairs, with none leading or trailing.
            if (result.length() > 0) {
                result.append(PARAMETER_SEPARATOR);
            }
            result.append(encodedName);
            result.append(NAME_VALUE_SEPARATOR);
            result.append(encodedValue);
        }
        return result.toString();
    }

    /**
     * Returns -1 when getApplicationInfo throws, for example for a package that is not installed,
     * so callers cannot tell that case from other failures.
     */
    public static int getPackageUid( final Context context , String packageName) {
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo( packageName , 0 ) ;
            return (applicationInfo != null ? applicationInfo.uid : -1) ;
        }
        catch(Exception e) {
            return -1 ;
        }
    }
}
