package com.ss.union.gamecommon.applog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data passed between AppLog, its action reaper and the event sender.
 */
public class LogModels {

    /**
     * One tracked event, queued by the reaper and sent in batches by the sender.
     */
    public static class LogEntry {
        public String category;
        public String tag;
        public String label;
        public long value;
        public long extValue;
        public long timestamp;
        public boolean isAd;
        public String extJson;
        public String sessionId;

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            // The extJson keys form the base, and the fixed fields written below replace any keys
            // of the same name. Invalid extJson throws JSONException.
            if (extJson != null) {
                obj = new JSONObject(extJson);
            }
            obj.put("category", category);
            obj.put("tag", tag);
            if (label != null) {
                obj.put("label", label);
            }
            // Zero values, false isAd and null label or session id are left out; fromJson reads a
            // missing key back as 0, false or null.
            if (value != 0) {
                obj.put("value", value);
            }
            if (extValue != 0) {
                obj.put("ext_value", extValue);
            }
            if (isAd) {
                obj.put("is_ad_event", 1);
            }
            if (sessionId != null) {
                obj.put("session_id", sessionId);
            }
            // datetime is always written, even when it is 0.
            obj.put("datetime", timestamp);
            return obj;
        }

        public static LogEntry fromJson(JSONObject obj) {
            LogEntry entry = new LogEntry();
            // Missing keys give null here, not "".
            entry.category = obj.optString("category", null);
            entry.tag = obj.optString("tag", null);
            entry.label = obj.optString("label", null);
            entry.value = obj.optLong("value");
            entry.extValue = obj.optLong("ext_value");
            entry.isAd = obj.optInt("is_ad_event") == 1;
            entry.sessionId = obj.optString("session_id", null);
            entry.timestamp = obj.optLong("datetime");
            // The stored object already holds the extra keys, so it is kept whole.
            entry.extJson = obj.toString();
            return entry;
        }
    }

    /**
     * Told after each batch the sender tried to deliver.
     */
    public interface SendCallback {
        /**
         * count is the number of events in the batch. When ok is false the batch stays buffered
         * for retry.
         */
        void onSendFinished(boolean ok, int count);
    }
}
