/*
 * Throws NullPointerException with the given message for a null argument, and otherwise returns it
 * unchanged for inline use.
 */
package com.ss.union.core.util;

/**
 * Argument checks.
 */
public class CheckUtils {

    public static <T> T checkNotNull(T obj, String errorMessage) {
        if (obj == null) {
            throw new NullPointerException(errorMessage);
        }
        return obj;
    }
}
