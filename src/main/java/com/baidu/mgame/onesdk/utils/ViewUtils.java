/*
 * Builds and shows the SDK's dialogs in code. These are a progress dialog that is returned without
 * being shown, WebView dialogs for a verification page and for plain H5 pages, and a notice with
 * one button. All web dialogs get their views from createWebView and createWebDialog. The
 * verification dialog also gets a VerifyBridge registered under JS_BRIDGE_NAME. Through that
 * bridge the page can post an age on EventBus, dismiss the dialog, or dismiss it and finish the
 * activity.
 */
package com.baidu.mgame.onesdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mgame.onesdk.OneSDKAbstract;
import com.baidu.mgame.onesdk.callbacks.OneSdkFunListener;
import com.baidu.mgame.onesdk.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * SDK dialogs: progress, the H5 verification page (authenticate, closure, timelimit, paylimit),
 * plain H5 popups and the pay-closed notice. Views are built in code.
 */
public class ViewUtils {

    /**
     * Name of the JS bridge object the verification page calls: transfer(age), close(),
     * exitGame().
     */
    public static final String JS_BRIDGE_NAME = "onesdk";

    /**
     * @return the dialog, not yet shown
     */
    public static ProgressDialog showProgress(Activity activity, String title, String msg,
                                              boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * Passes empty strings for age, dataType and identity, so those three query parameters are
     * still sent, only with empty values.
     */
    public static void showVerWebViewDialog(Activity activity, String url, String isForce, String appKey,
                                            String uid, String channel, String sub, String sdkVer, String type) {
        showVerWebViewDialog(activity, url, isForce, appKey, uid, channel, sub, sdkVer, type, "", "", "");
    }

    /**
     * Opens the verification page with its parameters in the query string; the dialog can only
     * be closed from the page when isForce is "1".
     */
    public static void showVerWebViewDialog(final Activity activity, String url, String isForce, String appKey,
                                            String uid, String channel, String sub, String sdkVer, String type,
                                            String age, String dataType, String identity) {
        // nonNull turns each null into "", so all ten keys always appear in the query, and
        // Uri.Builder percent-encodes the values. For example, a null isForce gives "isForce=".
        String pageUrl = Uri.parse(url).buildUpon()
                .appendQueryParameter("isForce", nonNull(isForce))
                .appendQueryParameter("appId", nonNull(appKey))
                .appendQueryParameter("uid", nonNull(uid))
                .appendQueryParameter("channel", nonNull(channel))
                .appendQueryParameter("subchannel", nonNull(sub))
                .appendQueryParameter("sdkver", nonNull(sdkVer))
                .appendQueryParameter("type", nonNull(type))
                .appendQueryParameter("age", nonNull(age))
                .appendQueryParameter("dataType", nonNull(dataType))
                .appendQueryParameter("identity", nonNull(identity))
                .build().toString();
        LogUtils.d("onesdk", "verification page " + pageUrl);
        WebView webView = createWebView(activity);
        // Cancelability is the inverse of isForce: "1" gives false, so Back does not close the
        // dialog. Any other value, null included, gives a dialog that Back closes.
        Dialog dialog = createWebDialog(activity, webView, !"1".equals(isForce));
        // The bridge is added before loadUrl so the page's scripts can reach it from the first
        // load. It holds the dialog so that close and exitGame can dismiss it.
        webView.addJavascriptInterface(new VerifyBridge(activity, dialog), JS_BRIDGE_NAME);
        webView.loadUrl(pageUrl);
        dialog.show();
    }

    /**
     * Plain page without a JS bridge; Back closes it.
     */
    public static void showH5WebViewDialog(Activity activity, String url) {
        WebView webView = createWebView(activity);
        Dialog dialog = createWebDialog(activity, webView, true);
        webView.loadUrl(url);
        dialog.show();
    }

    /**
     * H5 popup opened at the game's request; when it is closed the game gets 110.
     */
    public static void CPshowH5WebViewDialog(Activity activity, String url, final OneSDKAbstract sdk) {
        WebView webView = createWebView(activity);
        Dialog dialog = createWebDialog(activity, webView, true);
        // The dismiss listener runs however the dialog goes away, by Back or by code, so the game
        // hears 110 on each close.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                sdk.onCallBack(110, "h5 closed");
            }
        });
        webView.loadUrl(url);
        dialog.show();
    }

    /**
     * Notice with one button; the button closes it and reports code and msg to the listener.
     */
    public static void showDialog(Activity activity, String title, String button, String text,
                                  final int code, final String msg, final OneSdkFunListener l) {
        // The dialog is not cancelable, so only the button closes it. The button reports to l
        // through onLoginFail with the given code and msg, whatever the notice is about.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        l.onLoginFail(code, msg);
                    }
                })
                .show();
    }

    /**
     * JavaScript and DOM storage are on for the loaded pages. Setting a plain WebViewClient makes
     * link navigation stay inside this WebView instead of being handed to another app.
     */
    private static WebView createWebView(Activity activity) {
        WebView webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    /**
     * A dialog without title holding the WebView at full size.
     */
    private static Dialog createWebDialog(Activity activity, WebView webView, boolean cancelable) {
        Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to come before setContentView, otherwise Android throws when
        // the feature is requested.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(cancelable);
        // Touches outside the dialog never close it, even when cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Calls from the verification page; they arrive on a WebView thread.
     */
    static class VerifyBridge {
        private final Activity activity;
        private final Dialog dialog;

        VerifyBridge(Activity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @JavascriptInterface
        public void transfer(String age) {
            // Runs on a WebView thread. The age string is posted unchanged (it may be null) under
            // the tag "js_transfer", and subscribers receive it according to their EventBus thread
            // mode.
            EventBus.getDefault().post(new MessageEvent("js_transfer", age));
        }

        @JavascriptInterface
        public void close() {
            // Dialog calls must run on the UI thread, so the dismissal is posted to the activity
            // rather than done on the bridge thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }

        @JavascriptInterface
        public void exitGame() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed before finish so its window is not left attached to
                    // a finishing activity.
                    dialog.dismiss();
                    activity.finish();
                }
            });
        }
    }
}
