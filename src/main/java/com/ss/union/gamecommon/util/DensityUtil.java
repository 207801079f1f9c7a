package com.ss.union.gamecommon.util;

import android.content.Context;

/**
 * Pixel to dp conversion.
 */
public class DensityUtil {

    private DensityUtil() {
    }

    public static int px2dip(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
