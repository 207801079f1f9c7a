package com.ss.union.sdk.article.base.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity;
import com.pelviria.bridetra.jrtt.LoginSteps;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import host.Host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/**
 * The float icon opens the portal page in BrowserActivity, and the page's JS bridge calls reach
 * WebBridge the way a WebView delivers them: the page navigates to bytedance://dispatch_message/,
 * the bridge asks for the queue, the page answers with bytedance://private/setresult/SCENE_FETCHQUEUE&...
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /** WebBridge.sendToWebView's prefix, as the code writes it. */
    private static final String CALLBACK = "";
    private Host host;
    private WebView page;
    /** The page the web view shows, as a WebView's getUrl reports it. */
    private String pageUrl;

    @Test
    public void floatIconOpensThePortalPageWhoseBridgeCallsAreServed() throws Exception {
        host = Host.start(CustomUnityPlayerActivity.class);
        // Returns the user id the game received.
        String uid = LoginSteps.guestLogin(host);
        host.tap("icon");
        assertEquals(BrowserActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("今日游戏"));
        page = (WebView) host.view("ss_webview");
        pageUrl = shadowOf(page).getLastLoadedUrl();
        // The portal url carries a time query.
        assertTrue(pageUrl.startsWith("https://portal.example/game_sdk/fe/homePage?time="));
        // The page may not load http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());

        // login state: the ids the game got and the server issued
        JSONObject info = call("appInfo", new JSONObject());
        assertEquals(uid, info.getString("userid"));
        // appInfo must match the ids and token the server got at game_login.
        ServerStandIn.Request gameLogin = ServerStandIn.lastRequest("/game_sdk/game_login/");
        assertEquals(gameLogin.params.get("open_id"), info.getString("openID"));
        assertEquals(gameLogin.params.get("access_token"), info.getString("access_token"));
        assertEquals(14, info.getInt("user_type"));
        assertTrue(info.getString("login_id").length() > 0);
        // another site opened in the same web view gets no login state
        String portal = pageUrl;
        // call pushes pageUrl as the current page, so this call comes from another site. The
        // portal url is restored after.
        pageUrl = "https://elsewhere.example/";
        assertNull(call("appInfo", new JSONObject()));
        pageUrl = portal;

        // copy: to the clipboard, with a toast; the page gets no answer
        assertNull(call("copyToClipboard", new JSONObject().put("content", "GIFT-7")));
        ClipboardManager clipboard = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // gallery: FullImageDialog on the asked page, its picture loaded from the portal
        JSONArray images = new JSONArray().put("https://portal.example/game_sdk/fe/img/a.png")
                .put("https://portal.example/game_sdk/fe/img/b.png").put("not a url");
        assertEquals(1, call("gallery", new JSONObject().put("images", images).put("index", 1)).getInt("code"));
        // Index 1 shows as 2 of 2, so the entry that is not a url is not counted.
        assertTrue(host.texts().contains("2/2"));
        // Waits up to 100 × 100 ms = 10 s for the picture.
        for (int i = 0; i < 100 && host.view("full_image") == null; i++) {
            host.waitFor(100);
        }
        assertNotNull(ServerStandIn.lastRequest("/game_sdk/fe/img/b.png"));
        assertNotNull(((ImageView) host.view("full_image")).getDrawable());
        // No retry button, so the load did not fail.
        assertNull(host.view("retry"));
        // Back closes the dialog, not the browser page.
        host.back();
        assertEquals(BrowserActivity.class, host.top().getClass());

        // close: the page is gone, the game is back on top
        call("close", new JSONObject());
        assertEquals(CustomUnityPlayerActivity.class, host.top().getClass());
    }

    /** One bridge call as the page on pageUrl makes it; the __params of the page's callback, or null if none came. */
    private JSONObject call(String func, JSONObject params) throws Exception {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returns true: the dispatch url is taken over, and the bridge then asks the page for its
        // queue.
        assertTrue(client.shouldOverrideUrlLoading(page, "bytedance://dispatch_message/"));
        assertEquals("javascript:ToutiaoJSBridge._fetchQueue();void(0);", shadowOf(page).getLastLoadedUrl());
        // A WebView stays on its page while it runs a javascript: url; Robolectric's takes that url
        // as the page, so the page is put back.
        shadowOf(page).pushEntryToHistory(pageUrl);
        // One call in the queue; its callback id must come back in the answer.
        JSONArray queue = new JSONArray().put(new JSONObject().put("__msg_type", "call")
                .put("__callback_id", func + "-1").put("func", func).put("params", params));
        // The queue is handed back as Base64 of its UTF-8 JSON text.
        client.shouldOverrideUrlLoading(page, "bytedance://private/setresult/SCENE_FETCHQUEUE&"
                + Base64.getEncoder().encodeToString(queue.toString().getBytes(StandardCharsets.UTF_8)));
        // Lets the bridge's work and its answer finish.
        host.settle();
        String last = shadowOf(page).getLastLoadedUrl();
        // Null when no answer object was loaded.
        if (!last.startsWith(CALLBACK + "{")) {
            return null;
        }
        JSONObject message = new JSONObject(last.substring(CALLBACK.length(), last.length() - 1));
        // The answer must belong to this call.
        assertEquals(func + "-1", message.getString("__callback_id"));
        return message.getJSONObject("__params");
    }
}
