/*
 * Checks that PushManager delivers push messages and bind results to its listener on the main
 * thread, with codes 201 and 202. The plain Application in the config keeps the game's own
 * application class out of the test. The test calls init before setting the listener and sending
 * the two events. It then idles the main looper before checking what the listener got and in which
 * order.
 */
package com.baidu.mgame.onesdk.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushManagerTest {

    @Test
    public void messagesReachTheListenerOnTheMainThread() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> got = new ArrayList<>();
        PushManager push = PushManager.getInstance();
        push.init(activity, new HashMap<String, Object>());
        // Each entry records the code, the message and whether it ran on the main looper, for
        // example 201:m:true.
        push.setListener((code, msg) -> got.add(code + ":" + msg + ":" + (Looper.myLooper() == Looper.getMainLooper())));

        push.onMessageReceived("m");
        push.onBindCallback("b");
        // Runs any deliveries posted to the main looper before the order of entries is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("201:m:true", "202:b:true"), got);
    }
}
