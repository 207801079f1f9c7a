/*
 * Reads the DEBUG flag of the app's BuildConfig class by reflection, using the package name taken
 * from the Context passed to init. init must run before inst, which otherwise throws
 * IllegalArgumentException.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;

import java.lang.reflect.Field;

public class BuildConfigValue {

    private static BuildConfigValue sInstance;
    private static String mPackageName;

    private BuildConfigValue(Context context) {
        setContext(context);
    }

    private Object getBuildConfigValue() {
        Object ret = null;
        try {
            // Any failure here, such as no package name or no matching class or field, is
            // swallowed and yields null.
            Class<?> clazz = Class.forName(mPackageName + ".BuildConfig");
            Field field = clazz.getField("DEBUG");
            ret = field.get(null);
        } catch (Exception e) {
        }
        return ret;
    }

    public static void init(Context c) {
        if (sInstance == null) {
            // Only the first init creates the instance, and later calls with another Context are
            // ignored.
            synchronized (ResourcesId.class) {
                if (sInstance == null) {
                    sInstance = new BuildConfigValue(c);
                }
            }
        }
    }

    public static BuildConfigValue inst() {
        if (sInstance == null) {
            throw new IllegalArgumentException("BuildConfigValue is not init");
        }
        return sInstance;
    }

    private static void setContext(Context context) {
        // A null Context leaves the package name unset, so DEBUG then reads false.
        if( null != context){
            mPackageName = context.getApplicationContext().getPackageName();
        }
    }
    
    /**
     * The reflection lookup runs again on every call, and a missing or non-Boolean value counts as
     * false.
     */
    public boolean DEBUG() {
        final Object value = getBuildConfigValue();
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return false;
    }

}
