/*
 * Provides the process-wide stats manager, created lazily under its own lock from the application
 * context and reporting the same keys as AppLog.
 */
package com.ss.union.sdk.common.applog;

import android.content.Context;

import com.ss.union.gamecommon.applog.BaseAppLogStats;

public class AppLogStats extends BaseAppLogStats {

    public static BaseAppLogStats getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppLogStats(context.getApplicationContext());
            }
        }
        return instance;
    }

    private AppLogStats(Context context) {
        super(context);
    }

    @Override protected String[] getReportKeys() {
        return AppLog.reportKeys;
    }

    private static final Object lock = new Object();
    private static BaseAppLogStats instance;
}
