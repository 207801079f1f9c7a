package com.ss.union.gamecommon.applog;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.login.sdk.model.AnnounceInfo;

/**
 * Small persistent statistics kept next to the app log: when each announcement was last shown.
 */
public abstract class BaseAppLogStats {

    private static final String PREFS_NAME = "applog_stats";
    /**
     * One key per notice id, holding that notice's last show time in milliseconds.
     */
    private static final String KEY_ANNOUNCE_PREFIX = "announce_show_time_";

    protected final Context context;

    protected BaseAppLogStats(Context context) {
        this.context = context;
    }

    protected abstract String[] getReportKeys();

    /**
     * Stores the current time as the last show time of the announcement.
     */
    public void recordAnnounce(AnnounceInfo announce) {
        // A null announcement or an empty notice id stores nothing.
        if (announce == null || StringUtils.isEmpty(announce.noticeId)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes in the background; the value is readable at once through the same
        // preferences. A later show overwrites it.
        sp.edit().putLong(KEY_ANNOUNCE_PREFIX + announce.noticeId, System.currentTimeMillis()).apply();
    }

    /**
     * @return the time recordAnnounce stored for the notice, or 0 if it was never shown
     */
    public long getLastShowTime(String noticeId) {
        if (StringUtils.isEmpty(noticeId)) {
            return 0;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An empty id, or one never recorded, gives 0.
        return sp.getLong(KEY_ANNOUNCE_PREFIX + noticeId, 0);
    }
}
