/*
 * Reads three totals from Debug.MemoryInfo that only exist from KitKat onward, while staying
 * callable on older devices. The static methods delegate to one implementation picked when the
 * class loads. That implementation is the KitKat subclass on newer devices and the base class on
 * older ones. On older devices the base class returns -1 for every metric, so callers must treat
 * -1 as "not available" rather than as a size.
 */
package com.ss.union.gamecommon.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Debug.MemoryInfo;

public class DebugMemInfoCompat {

    /**
     * Returns -1 below KitKat, otherwise the platform's value unchanged.
     */
    public static int getTotalPrivateClean(MemoryInfo memoryInfo) {
        return IMPL.getTotalPrivateClean(memoryInfo);
    }

    public static int getTotalSharedClean(MemoryInfo memoryInfo) {
        return IMPL.getTotalSharedClean(memoryInfo);
    }

    public static int getTotalSwappablePss(MemoryInfo memoryInfo) {
        return IMPL.getTotalSwappablePss(memoryInfo);
    }

    /**
     * Typed as BaseImpl so the KitKat subclass can be assigned here. It is set once in the static
     * block that follows.
     */
    static BaseImpl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IMPL = new KitkatImpl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    private static class BaseImpl {
        public int getTotalPrivateClean(MemoryInfo memoryInfo) {
            // -1 is the "unsupported" sentinel that every metric returns on pre-KitKat devices.
            return -1;
        }

        public int getTotalSharedClean(MemoryInfo memoryInfo) {
            return -1;
        }

        public int getTotalSwappablePss(MemoryInfo memoryInfo) {
            return -1;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class KitkatImpl extends BaseImpl {
        @Override
        public int getTotalPrivateClean(MemoryInfo memoryInfo) {
            return memoryInfo.getTotalPrivateClean();
        }

        @Override
        public int getTotalSharedClean(MemoryInfo memoryInfo) {
            return memoryInfo.getTotalSharedClean();
        }

        @Override
        public int getTotalSwappablePss(MemoryInfo memoryInfo) {
            return memoryInfo.getTotalSwappablePss();
        }
    }


}
