/*
 * Static helpers much like those of GameSdkUtils: a permission check split by API level, chained
 * hash arithmetic, resource string lookup, a foreground test for the calling app, URL form
 * encoding of name/value pairs, and free external storage in mebibytes. Each method stands alone,
 * except that the hash overloads funnel into the int hashCode and format relies on encode.
 */
package com.ss.union.gamecommon.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.ss.union.gamecommon.netlib.INameValuePair;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class GameUtils {
    private GameUtils() {
    }

    private static final String PARAMETER_SEPARATOR = "&";
    private static final String NAME_VALUE_SEPARATOR = "=";

    /**
     * From API 23 (M) this checks the app's own grant. On earlier versions
     * checkCallingOrSelfPermission also counts a permission held by an IPC caller. The result is
     * true only for PERMISSION_GRANTED.
     */
    public static boolean checkPermission( Context context , String permission ) {
        boolean flag = false;
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            flag = context.checkSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            flag = context.checkCallingOrSelfPermission(
                    permission ) == PackageManager.PERMISSION_GRANTED;
        }
        return flag;
    }

    /**
     * Booleans enter the hash as 1 or 0.
     */
    public static int hashCode(int hashcode, boolean b) {
        return GameUtils.hashCode(hashcode, b ? 1 : 0);
    }

    /**
     * The new hash is hashcode * 37 + i, so one step from HASH_SEED with i = 5 gives 634.
     */
    public static int hashCode(int hashcode, int i) {
        return hashcode * HASH_OFFSET + i;
    }

    /**
     * Null objects mix in as 0.
     */
    public static int hashCode(int hashcode, Object obj) {
        return GameUtils.hashCode(hashcode, obj != null ? obj.hashCode() : 0);
    }

    /**
     * A null context gives "" instead of a resource lookup.
     */
    public static String getString(Context context, int resId) {
        if (context != null) {
            return context.getResources().getString(resId);
        }
        return "";
    }

    /**
     * Returns true only when a process named exactly after this app's package is at
     * IMPORTANCE_FOREGROUND. Processes of the app with other names, and a null process list, give
     * false.
     */
    public static boolean checkCurAppForeGround( Context ctx ) {
        ActivityManager am = (ActivityManager) ctx.getSystemService( Context.ACTIVITY_SERVICE ) ;
        List<ActivityManager.RunningAppProcessInfo> listInfo = am.getRunningAppProcesses() ;
        if( listInfo != null )
        {
            final String ourPackageName = ctx.getPackageName() ;
            for( ActivityManager.RunningAppProcessInfo info : listInfo )
            {
                if( info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(ourPackageName) )
                {
                    return true ;
                }
            }
        }

        return false ;
    }

    /**
     * These are the seed and the multiplier for the hashCode helpers.
     */
    public static final int HASH_SEED = 17;
    public static final int HASH_OFFSET = 37;
    public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    /**
     * The HTTP success status and the header names are shared as constants.
     */
    public static final int SC_OK = 200;
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String COOKIE = "Cookie";
    public static final String COOKIE2 = "Cookie2";
    public static final String SET_COOKIE2 = "Set-Cookie2";
    public static final String USER_AGENT = "User-Agent";
    public static final String UTF_8 = "UTF-8";

    /**
     * A null charset means ISO-8859-1, and an unsupported name becomes IllegalArgumentException.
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
     * Builds "name=value" pairs joined by '&', with each part URL-encoded. A null value leaves the
     * part after '=' empty, so [("k",null),("x","1")] gives "k=&x=1".
     */
    public static String format(
            final List<? extends INameValuePair> parameters, String charset) {
        final StringBuilder result = new StringBuilder();
        for (final INameValuePair parameter : parameters) {
            final String encodedName = encode(parameter.getName(), charset);
            final String value = parameter.getValue();
            final String encodedValue = value != null ? encode(value, charset) : "";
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
     * StatFs's long getters need API 18, which matches the annotation. The method returns 0 when
     * external storage is not mounted.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getExternalAvailableMemSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }

        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());

        // Free bytes are the available blocks times the block size. Both getters return long, so
        // the product holds volumes beyond 2 GiB.
        long availMem = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

        // The result is in whole mebibytes, truncated: 1000 blocks of 4096 bytes give 4096000
        // bytes and so 3.
        return availMem / 1024 / 1024;
    }
}
