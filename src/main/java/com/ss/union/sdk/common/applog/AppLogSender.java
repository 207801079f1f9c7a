/*
 * Configures AppLog's event sender: it supplies the stats singleton, the primary and backup log
 * URLs from LoginConfig, an empty path prefix, and the report keys it shares with AppLog.
 */
package com.ss.union.sdk.common.applog;

import android.content.Context;

import com.ss.union.gamecommon.applog.BaseAppLog;
import com.ss.union.gamecommon.applog.BaseAppLogSender;
import com.ss.union.gamecommon.applog.BaseAppLogStats;
import com.ss.union.gamecommon.applog.LogModels;
import com.ss.union.login.sdk.LoginConfig;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppLogSender extends BaseAppLogSender {


    /**
     * Receives the pending entries, active flag, buffer and callback that AppLog.createEventSender
     * passes in, so sending works on AppLog's own queue.
     */
    public AppLogSender(Context context, JSONObject cfg, LinkedList<LogModels.LogEntry> events, AtomicBoolean active,
        BaseAppLog.LogBuffer buffer, LogModels.SendCallback notify) {
        super(context, cfg, events, active, buffer, notify);
    }

    @Override protected BaseAppLogStats createStatsManager(Context context) {
        return AppLogStats.getInstance(context);
    }

    /**
     * The primary and backup URLs are LoginConfig's log endpoints.
     */
    @Override protected String getPrimaryUrl() {
        return LoginConfig.LOG;
    }

    @Override protected String getBackupUrl() {
        return LoginConfig.LOG_BACKUP;

    }

    @Override protected String getPathPrefix() {
        return "";
    }

    @Override protected String[] getReportKeys() {
        return AppLog.reportKeys;
    }
}
