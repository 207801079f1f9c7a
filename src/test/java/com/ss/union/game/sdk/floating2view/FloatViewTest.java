package com.ss.union.game.sdk.floating2view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The float view the SDK puts on the game activity shows its icon, and a tap opens the browser screen
 * on the portal page.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatViewTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void floatIconShowsAndOpensTheBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Intent bind = new Intent(game, FloatService.class);
        FloatService service = Robolectric.setupService(FloatService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, FloatService.class), service.onBind(bind));

        SsGameApi.refreshFloatView(game);
        idle();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(game.getWindowManager());
        View root = windows.getViews().get(windows.getViews().size() - 1);
        View icon = root.findViewById(ResourcesId.inst().getId("id", "icon"));
        assertTrue(icon.isShown());

        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        idle();
        TextView title = browser.findViewById(ResourcesId.inst().getId("id", "title"));
        assertTrue(title.isShown() && title.getText().toString().equals("今日游戏"));
        assertTrue(browser.findViewById(ResourcesId.inst().getId("id", "back")).isShown());
        WebView page = browser.findViewById(ResourcesId.inst().getId("id", "ss_webview"));
        assertTrue(page.isShown());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://portal.example/game_sdk/fe/homePage?time="));
    }
}
