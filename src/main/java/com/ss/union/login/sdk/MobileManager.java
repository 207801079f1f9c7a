package com.ss.union.login.sdk;

import android.content.SharedPreferences;

import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.common.AppEnvironment;

import org.json.JSONObject;

/**
 * MobileManager extends ArticleHost with three persisted login values: the last login mobile
 * number, a password-set flag and a floating-button setting. They are written to and read from
 * SharedPreferences under matching keys, and updateSettings can change the floating-button value
 * from server JSON.
 */
public class MobileManager extends ArticleHost {

    private int allowFloatButton;
    private String lastLoginMobile = "";
    private int hasSetPassword = 0;

    public MobileManager(AppEnvironment environment) {
        super(environment);
    }

    public static MobileManager getInstance() {
        // The shared instance must already be a MobileManager; otherwise this throws instead of
        // returning a wrong type.
        if (!(sInstance instanceof MobileManager))
            throw new IllegalStateException("AppData not init or invalid");
        return (MobileManager) sInstance;
    }

    @Override
    protected void saveData(SharedPreferences.Editor editor) {
        super.saveData(editor);
        editor.putString("last_login_mobile", this.lastLoginMobile);
        editor.putInt("has_set_password", this.hasSetPassword);
        editor.putInt("key_allow_game_float_btn", this.allowFloatButton);
    }

    @Override
    protected void loadData(SharedPreferences preferences) {
        super.loadData(preferences);
        this.lastLoginMobile = preferences.getString("last_login_mobile", "");
        this.hasSetPassword = preferences.getInt("has_set_password", 0);
        // The floating button defaults to 1 when nothing has been saved yet.
        this.allowFloatButton = preferences.getInt("key_allow_game_float_btn", 1);
    }

    @Override
    protected boolean updateSettings(JSONObject json) {
        boolean changed = super.updateSettings(json);
        // A missing key reads as 1, and only non-negative values that differ from the current one
        // are taken, so -1 leaves it unchanged.
        int allow = json.optInt("key_allow_game_float_btn", 1);
        if ((allow >= 0L) && (allow != this.allowFloatButton)) {
            this.allowFloatButton = allow;
            changed = true;
        }
        return changed;
    }

    public String getLastLoginMobile() {
        return this.lastLoginMobile;
    }

    public void setLastLoginMobile(String mobile) {
        this.lastLoginMobile = mobile;
        // Marks the data dirty so that the next save writes the new number.
        this.dirty = true;
    }

}
