/*
 * Shows a list of announcements one page at a time in a WebView, then moves on to a login page.
 * newInstance packs the list and a position into the fragment arguments. onCreate picks the
 * announcement at that position, onCreateView finds the WebView, and onActivityCreated wires the
 * script bridge and the web client before loading the announcement page. closeAnnounce swaps in a
 * new instance for the next position, or opens a login page after the last one; it runs on back
 * presses, on an empty page URL, and on an empty click URL in openUpdateUrl. onDestroy blanks and
 * destroys the WebView and detaches the bridge, so it relies on the bridge existing whenever the
 * WebView does.
 */
package com.ss.union.login.sdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.image.WebBridge;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.article.base.web.settings.WebSettingsHelper;
import com.ss.union.sdk.common.applog.AppLogStats;

import java.util.ArrayList;

public class AnnouncePopFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {
    public static final String TAG = AnnouncePopFragment.class.getSimpleName();
    WebView webView;
    /**
     * The full list, passed unchanged to every instance in the chain.
     */
    ArrayList<AnnounceInfo> announces;
    /**
     * Stays null when the list is empty or the index is negative, which sends onActivityCreated
     * straight to closeAnnounce.
     */
    AnnounceInfo announce;
    int index;
    protected WebBridge jsBridge;

    /**
     * All state travels through the arguments bundle, so onCreate can rebuild the fields from it
     * whenever the fragment is created.
     */
    public static AnnouncePopFragment newInstance(ArrayList<AnnounceInfo> announces, int index) {
        AnnouncePopFragment fragment = new AnnouncePopFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("announces", announces);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected MobileActivity.PageConfig createPageConfig() {
        return getSecondaryConfig();
    }

    @Override
    public void handleMsg(Message message) {

    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onCaptchaSubmit(String captcha, int source) {

    }

    /**
     * With three announcements, indexes 0 and 1 advance to 1 and 2, while index 2 meets 2 >= 3 - 1
     * and opens the login page. An empty list gives a limit of -1, so any index goes straight to
     * login.
     */
    public void closeAnnounce() {
        if (index >= announces.size() - 1) {
            showLoginPage();
        } else {
            showFragment(AnnouncePopFragment.newInstance(announces, index + 1));
        }
    }

    /**
     * The intent resolves to the framework's own "android" package when no single app is chosen to
     * handle it, as when the system would ask the user to pick; only that result counts as having
     * no external handler.
     */
    public boolean hasExternalHandler(Context context, Intent intent) {
        return !"android".equals(context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName);
    }

    /**
     * Reports a "call_login" event, then uses the SDK's auto-login setting to choose between the
     * automatic and the manual login page.
     */
    private void showLoginPage() {
        GameSdkManager.getInstance().reportUmeng("SDK_GAME", "call_login", 0, 0, true, null);
        if (GameSdkManager.getInstance().isAutoLogin()) {
            showFragment(new AutoLoginFragment());
        } else {
            showFragment(new MobileLoginSelectFragment());
        }
    }

    public AnnounceInfo getAnnounce() {
        return announce;
    }

    /**
     * An empty click URL just advances, as a close would. Otherwise the URL opens in a view intent
     * that targets the stock browser class when no external app resolves it. Any exception from
     * this path is printed and swallowed, leaving the announcement on screen.
     */
    public void openUpdateUrl() {
        eventLogger.reportEvent(getActivity(), "update_window", "update_btn_click");
        Intent intent;
        try {
            String url = announce.clickUrl;
            if (TextUtils.isEmpty(url)) {
                closeAnnounce();
            } else {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (!hasExternalHandler(getActivity(), intent)) {
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                }
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The announcement is recorded before the URL check, so this also runs when announce is
        // null and closeAnnounce follows.
        AppLogStats.getInstance(getActivity()).recordAnnounce(announce);

        // An existing bridge is reused. The bridge keeps the WebView and this fragment until
        // onDestroy clears both.
        if (jsBridge == null) {
            jsBridge = ArticleHost.getInstance().createWebBridge(getActivity());
            jsBridge.setWebView(webView);
            jsBridge.setFragment(this);
        }

        WebSettingsHelper.with(getActivity()).setEnabled(true).apply(webView);
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, an https page may load some http content instead of having all of
            // it blocked.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(new AnnounceWebViewClient());

        if (announce != null && !TextUtils.isEmpty(announce.noticeCommonUrl)) {
            webView.loadUrl(announce.noticeCommonUrl);
        } else {
            closeAnnounce();
        }
    }

    @Override
    public boolean onBackPressed() {
        closeAnnounce();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        eventLogger.reportEvent(getActivity(), "update_window", "window_show");
        if (args != null) {
            announces = args.getParcelableArrayList("announces");
            index = args.getInt("index");
            // A negative index leaves announce null. The index has to be below the list size for
            // get to succeed.
            if (announces.size() > 0 && index >= 0) {
                announce = announces.get(index);
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_announce_pop"), container, false);
        webView = (WebView) view.findViewById(ResourcesId.inst().getId("id", "announce_wv"));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // detach the WebView from its parent before destroying it
            ViewParent parent = webView.getParent();
            // The page is blanked and its history cleared, then the view is removed from its
            // parent and only after that destroyed.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) parent).removeView(webView);
            webView.destroy();
            webView = null;
            // Cutting the bridge's links to the destroyed view and to this fragment leaves neither
            // held by the bridge afterwards.
            jsBridge.setFragment(null);
            jsBridge.setWebView(null);
            jsBridge = null;
        }
    }

    /**
     * Most callbacks only log when debug logging is on; the behaviour is in the SSL and
     * URL-loading overrides.
     */
    class AnnounceWebViewClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            if (Logger.debug()) {
                Logger.v(TAG, "doUpdateVisitedHistory " + webView.getUrl() + " " + url + " " + isReload);
            }
            super.doUpdateVisitedHistory(webView, url, isReload);
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            if (Logger.debug()) {
                Logger.d(TAG, "onLoadResource " + url);
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {

            if (Logger.debug()) {
                Logger.v(TAG, "onPageFinished " + url);
            }
            super.onPageFinished(webView, url);

        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            if (Logger.debug()) {
                Logger.v(TAG, "onPageStarted " + url);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Logger.e(TAG, "errorCode: " + errorCode + " description: " + description + "failingUrl: " + failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Every certificate error cancels the load, so such a page stays blank.
            sslErrorHandler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning false lets the WebView load http and https URLs itself; true means the URL
            // was handled here and nothing is loaded.
            boolean res = false;
            if (Logger.debug()) {
                Logger.d(TAG, "shouldOverrideUrlLoading " + url);
            }
            // non-http URLs are intercepted; "bytedance" scheme URLs go to the JS bridge
            if (!AppUtil.isHttpUrl(url)) {
                try {
                    Uri uri = Uri.parse(url);
                    // URLs with this scheme go to the bridge's handleUri, and any other non-http
                    // scheme is dropped without opening anything. Bridge exceptions are logged,
                    // not thrown out of the callback.
                    if ("bytedance".equals(uri.getScheme())) {
                        res = true;
                        if (jsBridge != null) {
                            try {
                                jsBridge.handleUri(uri);
                            } catch (Exception e) {
                                Logger.w(TAG, "TTAndroidObj handleUri exception: " + e);
                            }
                        }
                    } else
                        res = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return res;
        }

    }
}
