/*
 * Delivers queued app-log events on one daemon thread until the shared active flag is cleared or
 * the thread is interrupted. Each pass resends a batch left in the LogBuffer, or else waits on the
 * shared events list and builds a JSON payload from up to 50 entries plus selected header keys.
 * The payload goes to the primary URL and then the backup URL. A failed batch is pushed back into
 * the buffer and the thread sleeps for a doubling delay. Producers share the events list, the
 * active flag and the header with this thread, and subclasses supply the URLs, path prefix, report
 * keys and stats manager.
 */
package com.ss.union.gamecommon.applog;

import android.content.Context;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sender thread: takes queued events in batches of up to 50 and posts them to the primary log
 * url, then to the backup url; a batch neither takes is kept in the LogBuffer and tried again
 * after a growing delay.
 */
public abstract class BaseAppLogSender extends Thread {

    private static final String TAG = "AppLogSender";
    private static final int MAX_BATCH = 50;
    /**
     * Retry delays start at 5 seconds and never exceed 5 minutes.
     */
    private static final long RETRY_MIN = 5 * 1000L;
    private static final long RETRY_MAX = 5 * 60 * 1000L;

    protected final Context context;
    protected final JSONObject header;
    protected final LinkedList<LogModels.LogEntry> events;
    protected final AtomicBoolean active;
    protected final BaseAppLog.LogBuffer buffer;
    protected final LogModels.SendCallback callback;
    protected final BaseAppLogStats statsManager;

    protected BaseAppLogSender(Context context, JSONObject header, LinkedList<LogModels.LogEntry> events, AtomicBoolean active,
                               BaseAppLog.LogBuffer buffer, LogModels.SendCallback callback) {
        super("AppLogSender");
        setDaemon(true);
        this.context = context;
        this.header = header;
        this.events = events;
        this.active = active;
        this.buffer = buffer;
        this.callback = callback;
        // createStatsManager runs inside this constructor, before any subclass field initialisers
        // have run.
        this.statsManager = createStatsManager(context);
    }

    protected abstract BaseAppLogStats createStatsManager(Context context);

    protected abstract String getPrimaryUrl();

    protected abstract String getBackupUrl();

    protected abstract String getPathPrefix();

    protected abstract String[] getReportKeys();

    @Override
    public void run() {
        // Zero means the last send succeeded or nothing has been sent yet.
        long retryDelay = 0;
        try {
            while (active.get()) {
                // Batches kept from earlier failures are resent before any new events are taken.
                BaseAppLog.LogBuffer.Batch batch = buffer.poll();
                if (batch == null) {
                    List<LogModels.LogEntry> entries = new ArrayList<LogModels.LogEntry>();
                    synchronized (events) {
                        // The wait is rechecked after every wake-up. If active is cleared while
                        // the list is empty, the loop leaves with no entries, and the continue
                        // below re-tests the flag.
                        while (events.isEmpty() && active.get()) {
                            events.wait();
                        }
                        // At most MAX_BATCH entries are taken under the lock; any rest stays in
                        // the list for the next pass.
                        while (!events.isEmpty() && entries.size() < MAX_BATCH) {
                            entries.add(events.removeFirst());
                        }
                    }
                    if (entries.isEmpty()) {
                        continue;
                    }
                    // The payload string is built once, so a retried batch resends exactly the
                    // same text and count.
                    batch = new BaseAppLog.LogBuffer.Batch(buildPayload(entries), entries.size());
                }
                boolean ok = send(batch.payload);
                if (callback != null) {
                    // The callback hears about every attempt, including failures that will be
                    // retried, so one batch can be reported several times.
                    callback.onSendFinished(ok, batch.count);
                }
                if (ok) {
                    retryDelay = 0;
                } else {
                    buffer.push(batch);
                    // Consecutive failures sleep 5, 10, 20, 40, 80 and 160 seconds, then 300,
                    // because 320 is capped to RETRY_MAX.
                    retryDelay = retryDelay == 0 ? RETRY_MIN : Math.min(retryDelay * 2, RETRY_MAX);
                    Thread.sleep(retryDelay);
                }
            }
        } catch (InterruptedException e) {
            Logger.w(TAG, "sender interrupted");
        }
        // Cleared on every exit, including interruption during a wait or sleep.
        active.set(false);
    }

    /**
     * Copies only the report keys that the header holds, under the header's lock. Any JSON failure
     * yields "{}", which is still sent.
     */
    private String buildPayload(List<LogModels.LogEntry> entries) {
        try {
            JSONObject head = new JSONObject();
            synchronized (header) {
                for (String key : getReportKeys()) {
                    Object value = header.opt(key);
                    if (value != null) {
                        head.put(key, value);
                    }
                }
            }
            JSONArray array = new JSONArray();
            for (LogModels.LogEntry entry : entries) {
                array.put(entry.toJson());
            }
            JSONObject payload = new JSONObject();
            payload.put("header", head);
            payload.put("event", array);
            payload.put("magic_tag", "ss_app_log");
            return payload.toString();
        } catch (Exception e) {
            Logger.w(TAG, "build payload exception: " + e);
            return "{}";
        }
    }

    private boolean send(String payload) {
        String prefix = getPathPrefix() != null ? getPathPrefix() : "";
        String[] urls = {getPrimaryUrl(), getBackupUrl()};
        // A URL counts as successful only when its response parses as JSON with message "success".
        // Non-JSON replies throw and fall through to the backup.
        for (String url : urls) {
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            try {
                String result = BaseAppLog.postJson(url + prefix, payload);
                JSONObject json = new JSONObject(result);
                if ("success".equals(json.optString("message"))) {
                    return true;
                }
                Logger.w(TAG, "log rejected by " + url + ": " + result);
            } catch (Exception e) {
                Logger.w(TAG, "send to " + url + " exception: " + e);
            }
        }
        // Reached when both URLs fail or both are empty.
        return false;
    }
}
