/*
 * Wraps Editor.apply(), which updates memory at once and reports no disk-write failure.
 */
package com.ss.union.gamecommon.util;

import android.content.SharedPreferences;

/**
 * Writes preference edits asynchronously.
 */
public class SharedPrefsEditorCompat {

    private SharedPrefsEditorCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
