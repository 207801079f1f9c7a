/*
 * Shows a web page inside a fragment and wires it to a JavaScript bridge supplied by the host
 * configuration. onCreateView inflates the layout and finds the progress bar, the web view and the
 * fullscreen frame by resource name. onActivityCreated then reads the arguments, sets up cookies,
 * settings, clients and the bridge, and loads the url. PageClient decides which urls leave the web
 * view, and ChromeClient drives the progress bar, the title and fullscreen custom views. Lifecycle
 * callbacks pause and resume the web view, the bridge and the image loader, and block network
 * loads after a long pause.
 */
package com.ss.union.sdk.article.base.image;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ss.union.gamecommon.lifecycle.BaseFragment;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.HoneyCombV11Compat;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.TaskInfo;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.ImageCache;
import com.ss.union.sdk.article.base.activity.BaseActivity;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.web.client.BaseWebChromeClient;
import com.ss.union.sdk.article.base.data.AdsAppBaseActivity;
import com.ss.union.sdk.article.base.data.ImageItem;
import com.ss.union.sdk.article.base.web.settings.WebSettingsHelper;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.applog.AppLog;
import com.ss.union.sdk.common.ui.view.FullscreenVideoFrame;

import java.util.List;

public class BrowserFragment extends BaseFragment implements WeakHandler.IHandler, DataListCallback {
    /**
     * Created in onActivityCreated from the host config unless it was already set; receives loaded
     * resource urls, bytedance-scheme uris, console messages and geolocation prompts.
     */
    protected WebBridge bridge;

    /**
     * Holds the page's custom view while one is shown, and is hidden again when it exits.
     */
    FullscreenVideoFrame fullscreenFrame;
    protected String url;
    public WebView webView;
    /**
     * When true, non-empty page titles received by ChromeClient replace the activity title; read
     * from the bundle_user_webview_title argument.
     */
    boolean showWebTitle = false;
    ProgressBar progressBar;

    ChromeClient chromeClient;
    /**
     * Non-null only while a custom view sits in fullscreenFrame; while it is set, any further show
     * request is refused.
     */
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * WeakHandler delivering messages to handleMsg; it is only created in onActivityCreated, and
     * setLoadProgress and hideProgressDelayed use it without a null check.
     */
    Handler handler;
    /**
     * Posted by hideProgressDelayed and removed again by setLoadProgress, so fresh progress keeps
     * the bar on screen.
     */
    Runnable hideProgressTask;
    Context context;

    /**
     * taskInfo, imageLoader and listDialog are created together on the first showDataList and
     * released in onDestroy.
     */
    TaskInfo taskInfo;
    LargeImageLoader imageLoader;
    FullImageDialog listDialog;

    // 是否可以自定义视图.
    private boolean allowCustomView = true;
    /**
     * useDayNight comes from the bundle_use_day_night argument; nightMode is read again from the
     * host in every updateBackground.
     */
    protected boolean useDayNight = false;
    protected boolean nightMode = false;

    /**
     * When true, the activity is finished after a download prompt ends (or when none is shown),
     * but only while historyUpdated is still false.
     */
    private boolean finishOnDismiss = false;
    boolean historyUpdated = false;

    public boolean loading = false;

    final long timeoutMillis = 3000;
    private ArticleHost sdkConfig;

    private Resources resources;

    /**
     * Does nothing when a specific app package is installed; otherwise it asks AppUtil for a
     * confirm dialog, and any exception is dropped.
     */
    private void showDownloadDialog(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (!ToolUtils.isInstalledApp(getActivity(), "com.ss.android.article.news")) {
            try {
                final Activity activity = getActivity();
                if (activity != null) {
                    AlertDialog dialog = AppUtil.showDownloadConfirmDialog(activity, sdkConfig, url, userAgent,
                        contentDisposition, mimeType, contentLength);
                    if (dialog == null) {
                        // No dialog came back, so the finish check runs now instead of on dismiss.
                        if (finishOnDismiss && !historyUpdated && !activity.isFinishing()) {
                            activity.finish();
                        }
                    } else {
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if (finishOnDismiss && !historyUpdated && !activity.isFinishing()) {
                                    activity.finish();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    static void logBackForwardList(WebView webView, String action) {
        AppUtil.logBackForwardList(webView, "BrowserFragment", action);
    }

    /**
     * Removing the pending hide keeps the bar visible: a 100 schedules a hide, and a 30 arriving
     * within 500 ms cancels it.
     */
    public void setLoadProgress(int progress) {
        loading = true;
        if (progressBar != null) {
            progressBar.setProgress(progress);
            handler.removeCallbacks(hideProgressTask);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called for bytedance-scheme uris the bridge does not claim; empty here, so subclasses can
     * override it.
     */
    protected void handleBytedanceUri(Uri uri, WebView webView) {

    }

    /**
     * Called after cookies are accepted and before any url loads; empty here.
     */
    protected void configureCookies(CookieManager cookieManager) {

    }

    /**
     * Opens a url through AppUtil.tryOpenUrl with BrowserActivity; failures are only logged.
     */
    protected void openInBrowser(String url) {
        try {
            AppUtil.tryOpenUrl(this.getActivity(), url, null, BrowserActivity.class);
        } catch (Exception e) {
            Logger.w("TAG", "action view " + url + " exception: " + e);
        }
    }


    /**
     * Ignores a null or empty list, a view that is not ready, or a dialog already showing. The
     * first call builds the dialog, cache, loader and TaskInfo, all sharing one ImageCache; later
     * calls reuse them and only swap in the images and start index.
     */
    @Override
    public void showDataList(List<ImageItem> images, int index) {
        if (images != null && !images.isEmpty() && isViewReady() && (listDialog == null || !listDialog.isShowing())) {
            if (listDialog == null) {
                taskInfo = new TaskInfo();
                ImageCache imageCache = new ImageCache(context);
                listDialog = new FullImageDialog(context, imageCache, true);
                imageLoader = new LargeImageLoader(context, taskInfo, imageCache, listDialog, listDialog);
                listDialog.setLoader(imageLoader);
            }
            listDialog.setImages(images, index);
            listDialog.show();
            listDialog.onDismissed();
        }
    }

    public BrowserFragment() {
    }

    public void setFinishOnDismiss(boolean finish) {
        finishOnDismiss = finish;
    }

    /**
     * Installed in onActivityCreated; passes page start and finish to the onPageLoadStarted and
     * onPageLoaded hooks and chooses which urls the web view loads itself.
     */
    class PageClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            if (Logger.debug())
                Logger.v("BrowserFragment", "doUpdateVisitedHistory " + webView.getUrl() + " " + url + " " + isReload);
            super.doUpdateVisitedHistory(webView, url, isReload);
            // Once the web view records a navigation, showDownloadDialog no longer finishes the
            // activity.
            historyUpdated = true;
            logBackForwardList(webView, "updateHistory");
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (Logger.debug())
                Logger.d("BrowserFragment", "onLoadResource " + url);
            // Every loaded resource url is offered to the bridge; its exceptions are ignored so
            // loading goes on.
            if (bridge != null) {
                try {
                    bridge.dispatchBridgeUrl(url);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (Logger.debug())
                Logger.v("BrowserFragment", "onPageFinished " + url);

            onPageLoaded();
            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            if (Logger.debug())
                Logger.v("BrowserFragment", "onPageStarted " + url);
            onPageLoadStarted();
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode,
                                    String description, String failingUrl) {
            Logger.e("BrowserFragment", "errorCode: " + errorCode + " description: " + description + "failingUrl: " + failingUrl);
            // A load error ends the progress bar with the same 500 ms delay as a completed load.
            hideProgressDelayed();
        }

        @Override
        public void onReceivedSslError(
            WebView webView, SslErrorHandler handler, SslError error) {
            // Pages with an invalid certificate are not loaded.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            boolean handled = false;
            if (Logger.debug())
                Logger.d("BrowserFragment", "shouldOverrideUrlLoading " + url);

            // http urls go to the handleCustomUrl hook, which returns false here, so the web view
            // loads them itself.
            if (AppUtil.isHttpUrl(url)) {
                handled = handleCustomUrl(webView, url);

            } else {
                try {
                    Uri uri = Uri.parse(url);
                    // A url without a scheme yields a null here; the resulting exception is caught
                    // and logged, and handled stays false.
                    String scheme = uri.getScheme().toLowerCase();
                    // Empty and about: schemes fall through with handled false, so the web view
                    // loads them.
                    if (!TextUtils.isEmpty(scheme) && !"about".equals(scheme)) {
                        if ("bytedance".equals(scheme)) {
                            if (bridge != null && bridge.isHandledUri(uri)) {
                                try {
                                    bridge.handleUri(uri);
                                } catch (Exception e) {
                                    Logger.w("BrowserFragment", "TTAndroidObj handleUri exception: " + e);
                                }
                            } else {
                                handleBytedanceUri(uri, webView);
                            }
                            // bytedance uris are always consumed, whether the bridge or the hook
                            // acted on them.
                            handled = true;
                        } else {
                            // Any other scheme is first offered to the host. If the host does not
                            // intercept it, sslocal and localsdk urls are rewritten, and the url
                            // is opened outside this web view.
                            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                                handled = sdkConfig.interceptUrl(url);
                                if (handled) return true;
                                if ("sslocal".equals(scheme) || "localsdk".equals(scheme))
                                    url = AdsAppBaseActivity.convertSchemeUrl(url);
                                openInBrowser(url);
                                handled = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.w("BrowserFragment", "view url " + url + " exception: " + e);
                }
            }
            // true stops the web view from loading the url; false lets it go ahead.
            return handled;
        }
    }

    protected boolean handleCustomUrl(WebView view, String url) {
        return false;
    }

    /**
     * Passes console messages and geolocation prompts to the bridge, updates progress and title,
     * and swaps the page's custom view in and out of fullscreenFrame.
     */
    class ChromeClient extends BaseWebChromeClient {

        ChromeClient() {
            super(BrowserFragment.this);
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (Logger.debug())
                Logger.d("BrowserFragment", message + " -- line " + lineNumber);
            // Console messages are passed to the bridge's pre-API-17 path; from API 17 the bridge
            // is also added as a JavaScript interface in onActivityCreated.
            try {
                WebBridge webBridge = bridge;
                if (webBridge != null)
                    webBridge.handleUrlBeforeApi17(message);
            } catch (Exception e) {
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.e("BrowserFragment","onConsoleMessage: "+consoleMessage.message().toString());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (bridge != null)
                bridge.dismissGeoDialog();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (bridge != null)
                bridge.showGeoPermissionDialog(origin, callback);
        }

        @Override
        public void onHideCustomView() {
            // With no custom view shown, it only clears the stored callback.
            if (customView == null) {
                customViewCallback = null;
                return;
            }
            // Leaves the activity's fullscreen mode only when the host is a BaseActivity.
            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).exitFullscreen();
            }
            fullscreenFrame.setVisibility(View.GONE);
            fullscreenFrame.removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            setLoadProgress(progress);
            // At 100 the bar is hidden 500 ms later, unless another progress update cancels it
            // first.
            if (progress >= 100)
                hideProgressDelayed();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (showWebTitle && getActivity() != null && !StringUtils.isEmpty(title))
                getActivity().setTitle(title);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // When the host disallows custom views, the request is ignored and the callback is not
            // called.
            if (allowCustomView) {
                // Only one custom view at a time: a second one is refused by telling its callback
                // it was hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                if (getActivity() != null && getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).enterFullscreen();
                }

                customViewCallback = callback;
                fullscreenFrame.addView(view);
                customView = view;
                fullscreenFrame.setVisibility(View.VISIBLE);
                fullscreenFrame.requestFocus();
            }
        }
    }

    public void hideProgress() {
        loading = false;
        if ((progressBar != null) && (progressBar.getVisibility() == View.VISIBLE))
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Restarting the timer means the bar hides 500 ms after the last call, not the first.
     */
    public void hideProgressDelayed() {
        handler.removeCallbacks(hideProgressTask);
        handler.postDelayed(hideProgressTask, 500L);
    }

    /**
     * Hook called from PageClient.onPageFinished; empty here.
     */
    public void onPageLoaded() {
    }

    /**
     * Hook called from PageClient.onPageStarted; empty here.
     */
    public void onPageLoadStarted() {
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            // Sent some time after pausing: stops network loads if the fragment is still inactive.
            case CommonConstants.MSG_BLOCK_WEBVIEW_NETWORK:
                // If the fragment became active again, loads are left alone; onResume also removes
                // this message and unblocks loads.
                if (!isActive() && webView != null) {
                    webView.getSettings().setBlockNetworkLoads(true);
                }
                break;
        }
    }

    /**
     * Does all web view setup, and needs onCreateView to have set webView. The clients, the bridge
     * and the settings are all in place before the url loads at the end.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        handler = new WeakHandler(this);
        hideProgressTask = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        context = getActivity();
        sdkConfig = ArticleHost.getInstance();
        resources = context.getResources();
        allowCustomView = sdkConfig.isCustomViewAllowed();
        // A bridge set before this call keeps its existing listener and web view and is not
        // rewired.
        if (bridge == null) {
            bridge = sdkConfig.createWebBridge(context);
            bridge.setImageListener(this);
            bridge.setWebView(webView);
        }
        String referer = null;
        String url = "";
        boolean disableHwAccel = false;
        final Bundle args = getArguments();
        if (args != null) {
            disableHwAccel = args.getBoolean("bundle_no_hw_acceleration", false);
            url = args.getString("bundle_url");
            // A missing bundle_url loads as the empty string.
            if (url == null)
                url = "";
            useDayNight = args.getBoolean("bundle_use_day_night", false);
            referer = args.getString("referer");
            showWebTitle = args.getBoolean("bundle_user_webview_title", false);
        }
        // Hardware acceleration is turned off if either the argument or the host config asks for
        // it.
        if (!disableHwAccel)
            disableHwAccel = sdkConfig.isHwAccelerationDisabled();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        configureCookies(cookieManager);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                showDownloadDialog(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });
        WebSettingsHelper
            .with(getActivity())
            .enableHardwareAcceleration(!disableHwAccel)
            .apply(webView);
        // Remote debugging of page content is enabled only for debuggable apps on KitKat and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);
        // Runs after WebSettingsHelper, so the host's changes to the web view are not overwritten
        // by the helper.
        sdkConfig.configureWebView(webView);
        webView.setWebViewClient(new PageClient());
        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);
        WebSettings settings = webView.getSettings();
        // From Lollipop on, https pages may not load http content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // From API 17 the bridge is exposed to page JavaScript under a fixed object name.
        if (WebBridge.isApi17OrAbove())
            webView.addJavascriptInterface(bridge, "TTAndroidObject");
        String userAgent = webView.getSettings().getUserAgentString();
        // The web view's user agent is passed to AppLog when it is not empty.
        if (!StringUtils.isEmpty(userAgent))
            AppLog.updateUserAgent(userAgent);

        if (getActivity() instanceof BrowserActivity)
            ((BrowserActivity) getActivity()).onWebViewConfigured();
        // The field gets the argument url; the local variable shadows the field until here.
        this.url = url;
        AppUtil.loadUrl(url, webView, referer, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chromeClient != null)
            chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        // Views are looked up by name through ResourcesId, so an overridden getLayoutId must
        // supply the same ids.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        progressBar = (ProgressBar) rootView.findViewById(ResourcesId.inst().getId("id", "ss_htmlprogessbar"));
        webView = (WebView) rootView.findViewById(ResourcesId.inst().getId("id", "ss_webview"));
        fullscreenFrame = (FullscreenVideoFrame) rootView.findViewById(ResourcesId.inst().getId("id", "customview_layout"));
        // The frame's exit signal takes the same onHideCustomView path the page uses.
        fullscreenFrame.setListener(new FullscreenVideoFrame.Listener() {
            @Override
            public void onExitFullscreen() {
                if (chromeClient != null) {
                    chromeClient.onHideCustomView();
                }
            }
        });
        return rootView;
    }

    public int getLayoutId() {
        return ResourcesId.inst().getId("layout", "browser_fragment");
    }

    /**
     * Cancels the image loader and its TaskInfo and drops the dialog, so a later showDataList
     * would build new ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.cancel();
            imageLoader = null;
        }
        if (taskInfo != null) {
            taskInfo.setCanceled();
            taskInfo = null;
        }
        listDialog = null;
        if (bridge != null)
            bridge.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        HoneyCombV11Compat.pauseWebView(webView);
        WebViewLifecycle.onPause(getActivity(), webView);
        // After 120000 ms (two minutes) in pause, handleMsg blocks network loads; nothing is
        // scheduled while the activity is finishing.
        if (handler != null && activity != null && !activity.isFinishing())
            handler.sendEmptyMessageDelayed(CommonConstants.MSG_BLOCK_WEBVIEW_NETWORK, 120000L);
        if (bridge != null)
            bridge.onPause();
    }

    @Override
    public void onResume() {
        // Undoes the pause: loads are allowed again and any pending block message is dropped.
        if (webView != null) {
            webView.getSettings().setBlockNetworkLoads(false);
            if (handler != null)
                handler.removeMessages(CommonConstants.MSG_BLOCK_WEBVIEW_NETWORK);
        }
        super.onResume();
        HoneyCombV11Compat.resumeWebView(webView);
        if (imageLoader != null)
            imageLoader.resume();
        updateBackground();
        if (bridge != null)
            bridge.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Image loading is paused on stop and resumed in onResume.
        if (imageLoader != null)
            imageLoader.pause();
    }

    /**
     * Sets the day color first; with useDayNight on, the host's night mode switches it to the
     * night color.
     */
    protected void updateBackground() {
        webView.setBackgroundColor(resources.getColor(ResourcesId.inst().getId("color", "browser_fragment_bg")));
        this.nightMode = sdkConfig.isNightMode();
        if (useDayNight) {
            if (nightMode) {
                webView.setBackgroundColor(resources.getColor(ResourcesId.inst().getId("color", "browser_fragment_bg_night")));
            } else {
                webView.setBackgroundColor(resources.getColor(ResourcesId.inst().getId("color", "browser_fragment_bg")));
            }
        }
    }
}
