/*
 * Forwards each activity resume and pause to AppLog, but only while isAppLogEnabled() returns
 * true, so every reported resume can be paired with its pause.
 */
package com.ss.union.sdk.common.app;

import com.ss.union.sdk.common.applog.AppLog;

public abstract class AbsActivity extends BaseAbsActivity {


    @Override
    protected void onAppLogResume() {
        if (isAppLogEnabled()) {
            AppLog.onActivityResume(this);
        }
    }

    @Override
    protected void onAppLogPause() {
        if (isAppLogEnabled()) {
            AppLog.onActivityPause(this);
        }
    }

}
