package com.ss.union.gamecommon.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks resources up by type and name in the host app's package, so the SDK code needs no R
 * class of its own. The first context given to init is kept.
 */
public class ResourcesId {

    private static final String TAG = "ResourcesId";

    private static ResourcesId sInstance;

    private final Context mContext;
    private final Map<String, Integer> mCache = new HashMap<>();

    private ResourcesId(Context context) {
        // The application context is kept when there is one, so the singleton does not hold on to
        // an Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void init(Context c) {
        // Later calls keep the first instance, whatever context they pass.
        if (sInstance == null) {
            synchronized (ResourcesId.class) {
                if (sInstance == null) {
                    sInstance = new ResourcesId(c);
                }
            }
        }
    }

    public static ResourcesId inst() {
        if (sInstance == null) {
            throw new IllegalArgumentException("ResourcesId is not init");
        }
        return sInstance;
    }

    /**
     * Returns 0, and logs a warning, when no resource of that type and name exists.
     */
    public int getId(String type, String name) {
        String key = type + "/" + name;
        synchronized (mCache) {
            // Keys look like "string/name". The lookup runs outside the lock, so two threads may
            // resolve the same key, with the same result.
            Integer cached = mCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        int id = 0;
        if (!StringUtils.isEmpty(type) && !StringUtils.isEmpty(name)) {
            id = mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
        }
        // Misses are not cached, so each later call for that name looks it up again and warns
        // again.
        if (id == 0) {
            Logger.w(TAG, "resource not found: " + key);
            return 0;
        }
        synchronized (mCache) {
            mCache.put(key, id);
        }
        return id;
    }
}
