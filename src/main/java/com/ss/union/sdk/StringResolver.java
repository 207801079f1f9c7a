package com.ss.union.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Map from product-neutral string keys (e.g. "sdk_name") to the string resource of the running
 * product, filled once by BaseSdk.registerTypes.
 */
public class StringResolver {

    private static final Map<String, Integer> stringIds = new HashMap<String, Integer>();

    public static synchronized void register(Map<String, Integer> map) {
        if (map != null) {
            // Re-registering a key overwrites its earlier id. A null map is ignored.
            stringIds.putAll(map);
        }
    }

    /**
     * @return the registered string resource id, or 0 for an unknown key
     */
    public static synchronized int getStringId(String key) {
        Integer id = stringIds.get(key);
        // 0 is never a valid Android resource id, so callers can test for it.
        return id != null ? id : 0;
    }
}
