/*
 * Gives a page in a fragment's web view a file input: onShowFileChooser keeps the page's callback
 * and starts the system picker from the fragment. The fragment must forward its onActivityResult
 * here, and that call answers the kept callback with the picked URI or null. Only one callback is
 * pending at a time.
 */
package com.ss.union.sdk.article.base.web.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ss.union.gamecommon.util.Logger;

/**
 * Chrome client of a web fragment: answers a page's file input with the system picker, started
 * from the fragment so the result comes back through onActivityResult.
 */
public class BaseWebChromeClient extends WebChromeClient {

    private static final String TAG = "BaseWebChromeClient";
    private static final int REQUEST_CODE_FILE_CHOOSER = 0x4c0;

    private final Fragment fragment;
    private ValueCallback<Uri[]> filePathCallback;

    public BaseWebChromeClient(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A callback that is still pending is answered with null before it is replaced.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        try {
            Intent intent = params != null ? params.createIntent() : new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            fragment.startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
            return true;
        } catch (Exception e) {
            Logger.w(TAG, "file chooser exception: " + e);
            filePathCallback = null;
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        Uri[] result = null;
        // Only a single chosen URI is passed on; a cancel or an empty result gives null, meaning
        // nothing was picked.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }
}
