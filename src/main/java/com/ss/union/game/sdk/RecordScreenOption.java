/*
 * Parses the record-screen config response into public fields that checkConfig copies into
 * RecordScreenSettings. status stays -1 when it is missing or the text is not valid JSON. The
 * switch, code and message are read from data.record_screen_switch only when status is 0, and each
 * absent value keeps its default.
 */
package com.ss.union.game.sdk;

import com.ss.union.gamecommon.util.Logger;

import org.json.JSONObject;

public class RecordScreenOption {
    public static final String TAG = RecordScreenOption.class.getSimpleName();
    public int code = 0;
    public String message;
    public boolean screenSwitch = false;
    public int status = -1;

    public void parse(String str) {
        try {
            JSONObject json = new JSONObject(str);
            this.status = json.optInt("status", -1);
            if (this.status == 0) {
                JSONObject node = json.optJSONObject("data");
                if (node != null) {
                    node = node.optJSONObject("record_screen_switch");
                    if (node != null) {
                        this.screenSwitch = node.optBoolean("status", false);
                        this.code = node.optInt("code", 0);
                        this.message = node.optString("message", "");
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "parseOption:" + e.getMessage());
        }
    }
}
