/*
 * Persists the record-screen config in the private preferences file sp_game_sdk_context behind a
 * lazily created singleton. getInstance(Context) must run first, because the no-argument
 * getInstance throws IllegalStateException until it has. Each setter writes one key with apply,
 * and each getter returns a fixed default when its key was never written.
 */
package com.ss.union.game.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.union.sdk.videoshare.VideoShareManager;

public class RecordScreenSettings {
    public static volatile RecordScreenSettings instance;
    private SharedPreferences preferences;

    private RecordScreenSettings(Context context) {
        this.preferences = context.getSharedPreferences("sp_game_sdk_context", Context.MODE_PRIVATE);
    }

    public static RecordScreenSettings getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("Game SDK not init, please use {SsGameApi.init()} init");
    }

    public static RecordScreenSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoShareManager.class) {
                if (instance == null) {
                    instance = new RecordScreenSettings(context);
                }
            }
        }
        return instance;
    }

    private void putInt(String key, int value) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // getter called right after sees the new value.
        this.preferences.edit().putInt(key, value).apply();
    }

    private void putString(String key, String value) {
        this.preferences.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        this.preferences.edit().putBoolean(key, value).apply();
    }

    private int getInt(String key, int defaultValue) {
        return this.preferences.getInt(key, defaultValue);
    }

    private String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }

    public void setErrno(int value) {
        putInt("key_option_errno", value);
    }

    public void setMsg(String value) {
        putString("key_r_s_msg", value);
    }

    public void setStatus(boolean value) {
        putBoolean("key_r_s_status", value);
    }

    public int getErrno() {
        // Returns -1 until a config response has been parsed, the same value RecordScreenOption
        // uses for an unparsed status.
        return getInt("key_option_errno", -1);
    }

    public void setCode(int value) {
        putInt("key_r_s_code", value);
    }

    public boolean getStatus() {
        // False until a response with status 0 has stored the switch.
        return getBoolean("key_r_s_status", false);
    }

    public int getCode() {
        return getInt("key_r_s_code", -202);
    }

    public String getMsg() {
        // This default text is returned until a response with status 0 has stored a message.
        return getString("key_r_s_msg", "您好，您的系统暂不支持录屏服务");
    }
}
