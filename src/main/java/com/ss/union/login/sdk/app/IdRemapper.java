/*
 * Maps integer ids through an optional static table, returning the id unchanged when remapping
 * isn't requested, the table is null or empty, or the id has no entry.
 */
package com.ss.union.login.sdk.app;

import java.util.HashMap;

public class IdRemapper {

public static boolean enabled = false;
    public static HashMap<Integer, Integer> mapping = null;

    public static int remap(int id, boolean needremap) {
        if (!needremap || null == mapping) {
            return id;
        }

        if (mapping.isEmpty()) {
            return id;
        }

        Integer ret = mapping.get(id);
        if (null != ret) {
            return ret;
        } else {
            return id;
        }
    }
}
