package com.ss.union.gamecommon.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestData {
    public static Object get(Context context, String key) {
        return readKey(context, key);
    }

    public static String getString(Context context, String key) {
        return (String) readKey(context, key);
    }

    public static int getInt(Context context, String key) {
        // Unboxes the stored value, so a key that is absent or has no metadata throws instead of
        // returning a default.
        return (int) readKey(context, key);
    }

    public static Boolean getBoolean(Context context, String key) {
        return (Boolean) readKey(context, key);
    }

    /**
     * Returns null when the package lookup fails or the manifest has no meta-data; a null or
     * mistyped value surfaces only at the caller's cast.
     */
    private static Object readKey(Context context, String key) {
        Object value = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                value = applicationInfo.metaData.get(key);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return value;
    }
}
