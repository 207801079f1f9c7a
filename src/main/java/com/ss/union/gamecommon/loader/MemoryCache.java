/*
 * Keeps at most eight entries in an access-ordered LinkedHashMap, with all access synchronized on
 * the cache.
 */
package com.ss.union.gamecommon.loader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small in-memory cache; when full, the least recently used entry is dropped.
 */
public class MemoryCache<K, V> {

    private static final int DEFAULT_MAX_SIZE = 8;

    private final LinkedHashMap<K, V> mMap;

    public MemoryCache() {
        // The true argument orders entries by access, so each get moves its key to the newest end.
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // The ninth distinct put evicts the entry least recently read or written.
                return size() > DEFAULT_MAX_SIZE;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized void put(K key, V value) {
        mMap.put(key, value);
    }
}
