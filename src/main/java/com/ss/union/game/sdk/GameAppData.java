/*
 * Extends MobileManager's stored settings with one boolean, the play time recorder switch. The
 * switch is carried through the save, load and settings-update hooks under the key
 * "key_play_time_recorder". getShared returns the shared sInstance only when it was created as
 * this subclass.
 */
package com.ss.union.game.sdk;

import android.content.SharedPreferences;

import com.ss.union.login.sdk.MobileManager;
import com.ss.union.sdk.common.AppEnvironment;

import org.json.JSONObject;

/**
 * The game SDK's settings host: MobileManager's settings plus the play time recorder switch.
 */
public class GameAppData extends MobileManager {

    private boolean playRecorderEnabled = false;

    public GameAppData(AppEnvironment environment) {
        super(environment);
    }

    public static GameAppData getShared() {
        // Fails fast when sInstance is null or a plain MobileManager, instead of returning the
        // wrong type.
        if (!(sInstance instanceof GameAppData))
            throw new IllegalStateException("GameAppData not init or invalid");
        return (GameAppData) sInstance;
    }

    @Override
    protected void saveData(SharedPreferences.Editor editor) {
        super.saveData(editor);
        editor.putBoolean("key_play_time_recorder", this.playRecorderEnabled);
    }

    @Override
    protected void loadData(SharedPreferences preferences) {
        super.loadData(preferences);
        this.playRecorderEnabled = preferences.getBoolean("key_play_time_recorder", false);
    }

    @Override
    protected boolean updateSettings(JSONObject json) {
        boolean changed = super.updateSettings(json);
        // A missing key keeps the current value, so an update without it leaves this switch as it
        // is. changed ends up true if either the parent's settings or this switch changed.
        boolean enabled = json.optBoolean("key_play_time_recorder", this.playRecorderEnabled);
        if (enabled != this.playRecorderEnabled) {
            this.playRecorderEnabled = enabled;
            changed = true;
        }
        return changed;
    }

    public boolean isPlayRecorderEnabled() {
        return this.playRecorderEnabled;
    }
}
