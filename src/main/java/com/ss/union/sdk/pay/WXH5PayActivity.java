/*
 * The web view is created only when the intent has data. Every page load, first or redirected,
 * goes through refererHeader, and each exit goes through finishWithResult. When a pay app is
 * opened, the activity stays in place and sets no result then.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ss.union.gamecommon.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the WeChat H5 pay page (intent data) with the given Referer and hands the pay scheme it
 * redirects to over to the pay app. It ends with a "pay_result" extra: "-2" when the user leaves,
 * "-1" when no app takes the pay scheme.
 */
public class WXH5PayActivity extends Activity {
    private WebView webView;
    private String referer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        referer = intent.getStringExtra("referer");
        Logger.d("WXH5PayActivity", "out_trade_no = " + intent.getStringExtra("out_trade_no"));
        // Without a pay URI the activity ends before any web view exists, which is why onDestroy
        // checks for null.
        if (uri == null) {
            finishWithResult("-1");
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links are loaded here by hand, since letting the view follow them itself
                // would drop the Referer header.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url, refererHeader());
                    return true;
                }
                // Other schemes go to an external app; the page itself does not navigate.
                openPayApp(url);
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(uri.toString(), refererHeader());
    }

    private Map<String, String> refererHeader() {
        Map<String, String> headers = new HashMap<>();
        // With no Referer the map is empty and the page loads with default headers.
        if (!TextUtils.isEmpty(referer)) {
            headers.put("Referer", referer);
        }
        return headers;
    }

    private void openPayApp(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            finishWithResult("-1");
        }
    }

    private void finishWithResult(String payResult) {
        // The code is always RESULT_OK; the caller reads the outcome from the extra alone.
        setResult(RESULT_OK, new Intent().putExtra("pay_result", payResult));
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult("-2");
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
