/*
 * Screen helpers for the floating icon. getStatusBarHeight reads the platform's internal
 * status_bar_height dimension id through reflection and resolves it to pixels; any failure is
 * printed and yields 0.
 */
package com.ss.union.game.sdk.floating2view;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;

public class ScreenUtils {
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = (Integer) field.get(obj);
            statusBarHeight = activity.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 50 dp at density 2.75
     * gives 137.5 + 0.5, which becomes 138.
     */
    public static int dpToPx(Context context, float dpVal){
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5F);
    }
}
