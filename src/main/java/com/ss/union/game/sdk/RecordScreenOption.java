package com.ss.union.game.sdk;

import com.ss.union.gamecommon.util.Logger;

import org.json.JSONObject;

/**
 * Result of parsing the record-screen switch from the config response; the defaults remain when
 * parts are absent or malformed.
 */
public class RecordScreenOption {
    public static final String TAG = RecordScreenOption.class.getSimpleName();
    public int code = 0;
    public String message;
    public boolean screenSwitch = false;
    public int status = -1;

    public void parse(String str) {
        try {
            JSONObject jSONObject = new JSONObject(str);
            this.status = jSONObject.optInt("status", -1);
            // The nested fields are read only for status 0; any other status leaves code, message
            // and screenSwitch at their defaults.
            if (this.status == 0) {
                JSONObject optJSONObject = jSONObject.optJSONObject("data");
                if (optJSONObject != null) {
                    optJSONObject = optJSONObject.optJSONObject("record_screen_switch");
                    if (optJSONObject != null) {
                        this.screenSwitch = optJSONObject.optBoolean("status", false);
                        this.code = optJSONObject.optInt("code", 0);
                        this.message = optJSONObject.optString("message", "");
                    }
                }
            }
        } catch (Exception e) {
            // Invalid JSON leaves status at -1, which callers store as the errno.
            Logger.e(TAG, "parseOption:" + e.getMessage());
        }
    }
}
