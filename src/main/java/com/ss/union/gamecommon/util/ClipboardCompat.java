/*
 * Copies text to the system clipboard through an implementation chosen once, when the class loads,
 * by the running API level. Callers use only the static setText. It rejects null arguments, then
 * forwards to the shared IMPL instance. Newer devices store a labelled plain-text clip, while
 * older ones use the legacy text clipboard, which has no label.
 */
package com.ss.union.gamecommon.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class ClipboardCompat {

    /**
     * Does nothing if any argument is null, and swallows every Throwable from the clipboard
     * service, so callers never see a failure.
     */
    public static void setText(Context context, CharSequence label, CharSequence text) {
        if (context != null && label != null && text != null) {
            try {
                IMPL.setText(context, label, text);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Assigned once in the static block below and never changed afterwards, so each call goes to
     * the same implementation.
     */
    static ClipboardImpl IMPL;

    static {
        // The choice is made at class load: Honeycomb and later use ClipData, and earlier levels
        // use the legacy manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new HoneycombClipboardImpl();
        } else {
            IMPL = new BaseClipboardImpl();
        }
    }

    interface ClipboardImpl {
        void setText(Context context, CharSequence label, CharSequence text);
    }


    static class BaseClipboardImpl implements ClipboardImpl {

        @Override
        public void setText(Context context, CharSequence label, CharSequence text) {
            // The legacy android.text.ClipboardManager has no label, so the label argument is
            // dropped here.
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class HoneycombClipboardImpl implements ClipboardImpl {

        @Override
        public void setText(Context context, CharSequence label, CharSequence text) {
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            // newPlainText attaches the label to the clip, and setPrimaryClip replaces whatever
            // the clipboard held before.
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        }

    }
}
