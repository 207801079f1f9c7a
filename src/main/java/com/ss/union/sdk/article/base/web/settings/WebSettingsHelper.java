/*
 * Builds web view settings fluently: with() starts a fresh builder, the two setters choose
 * JavaScript and hardware acceleration, and apply() writes them, with the fixed settings, onto one
 * web view.
 */
package com.ss.union.sdk.article.base.web.settings;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Applies the SDK's web view settings: JavaScript (on unless setEnabled(false)), DOM storage and
 * database, wide viewport, no zoom, default cache; software layer when hardware acceleration is off.
 */
public class WebSettingsHelper {

    private boolean javaScriptEnabled = true;
    private boolean hardwareAcceleration = true;

    private WebSettingsHelper() {
    }

    /**
     * The context is not used; each call returns a new builder with JavaScript and hardware
     * acceleration on.
     */
    public static WebSettingsHelper with(Context context) {
        return new WebSettingsHelper();
    }

    public WebSettingsHelper setEnabled(boolean enabled) {
        this.javaScriptEnabled = enabled;
        return this;
    }

    public WebSettingsHelper enableHardwareAcceleration(boolean enabled) {
        this.hardwareAcceleration = enabled;
        return this;
    }

    public void apply(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(javaScriptEnabled);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Together with overview mode, the page is laid out by its viewport and first shown zoomed
        // out to the view's width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The layer type is only ever switched to software here, so with acceleration on the view
        // keeps whatever layer type it already has.
        if (!hardwareAcceleration) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
