package com.ss.union.game.sdk.floating2view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity;
import com.pelviria.bridetra.jrtt.LoginSteps;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The float icon appears on the game activity after login and again on SDK_CreateFloatWindow; a
 * drag moves it with the finger, lets it go to the nearer side edge, and the next float comes back
 * there; attached for another activity, it moves there. Touches are given in screen coordinates.
 * FloatService is bound as on a device: created on the first binding, destroyed (its float with
 * it) when the last one goes.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatButtonTest {

    @Test
    public void floatAppearsAfterLoginAndADragLeavesItOnTheNearerEdge() throws Exception {
        // Real service binding is set before the start, so FloatService is created and bound as on
        // a device.
        System.setProperty("robolectric.bindRealServices", "true");
        Host host = Host.start(CustomUnityPlayerActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, null);
        Activity game = host.main();
        // There is no float before login.
        assertNull(host.view("icon"));
        LoginSteps.guestLogin(host);
        assertEquals(game, host.top());
        View icon = host.view("icon");
        assertEquals(game, icon.getContext());
        int width = game.getWindowManager().getDefaultDisplay().getWidth();
        int top = ScreenUtils.getStatusBarHeight(game);
        // The finger starts at the icon's center, so raw y is the status bar + the window y +
        // half.
        int half = icon.getWidth() / 2;

        // The drag goes from the left edge to 20 px short of the right edge. Raw y top + 300 +
        // half gives window y 300.
        drag(icon, half, top + 200 + half, width - 20, top + 300 + half);
        WindowManager.LayoutParams at = position(icon);
        // Released nearer the right side, the float moves to the right edge.
        assertTrue(at.x >= width - icon.getWidth());
        assertEquals(300, at.y);
        assertEquals(game, host.top());

        ((CustomUnityPlayerActivity) game).SDK_CreateFloatWindow();
        host.settle();
        icon = host.view("icon");
        at = position(icon);
        assertTrue(at.x >= width - icon.getWidth());
        // The recreated float may be off by 1 px in y.
        assertTrue(Math.abs(at.y - 300) <= 1);

        // Released at x 30, the float is nearer the left side, so x becomes 0 and y becomes 100.
        drag(icon, width - half, top + 300 + half, 30, top + 100 + half);
        at = position(icon);
        assertEquals(0, at.x);
        assertEquals(100, at.y);

        // Attaching to another activity moves the float off the game's windows.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        FloatManager.getInstance().attach(other);
        host.settle();
        assertTrue(showsFloat(other, icon.getId()));
        assertFalse(showsFloat(game, icon.getId()));
    }

    private static boolean showsFloat(Activity activity, int iconId) {
        // Every window root is checked for its context and the icon id.
        return WindowManagerGlobal.getInstance().getWindowViews().stream()
                .anyMatch(root -> root.getContext() == activity && root.findViewById(iconId) != null);
    }

    private static WindowManager.LayoutParams position(View icon) {
        return (WindowManager.LayoutParams) icon.getRootView().getLayoutParams();
    }

    /** Presses on the icon, moves the finger and lifts it after 200 ms (longer than a tap). */
    private static void drag(View icon, float fromX, float fromY, float toX, float toY) throws InterruptedException {
        // One down time covers the whole gesture.
        long time = SystemClock.uptimeMillis();
        int half = icon.getWidth() / 2;
        icon.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, fromX, fromY, half));
        icon.dispatchTouchEvent(touch(time, MotionEvent.ACTION_MOVE, toX, toY, half));
        // Holding 200 ms keeps the gesture from being taken as a tap.
        Thread.sleep(200);
        icon.dispatchTouchEvent(touch(time, MotionEvent.ACTION_UP, toX, toY, half));
    }

    private static MotionEvent touch(long downTime, int action, float rawX, float rawY, int half) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        // setLocation moves only the view-local point to the icon's center. The raw screen point
        // stays as given.
        event.setLocation(half, half);
        return event;
    }
}
