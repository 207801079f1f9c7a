/*
 * Follows the OneSDK point reporting and callback flow from game start through guest login, role
 * submit, pay and exit. A listener on the OneSDK singleton records each callback as "code msg" in
 * results and forwards it to the game activity, so later asserts can read results by position.
 * points rebuilds the reported point list from the /bilog requests that ServerStandIn has recorded
 * each time it is called. It also fills a map with the latest data JSON for each ac value.
 */
package com.baidu.mgame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity;
import com.pelviria.bridetra.jrtt.LoginSteps;

import host.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class OneSDKTest {

    /**
     * Callbacks in arrival order: entry 1 is the role submit after login, entry 2 the submit
     * without a role id, and the last entry the exit.
     */
    private final List<String> results = new ArrayList<>();

    /** The points received so far: "ac uid" each, and the data JSON of the last one per ac. */
    private static List<String> points(Map<String, JSONObject> data) throws Exception {
        List<String> list = new ArrayList<>();
        // Walks every recorded /bilog request in order. A later request with the same ac
        // overwrites the earlier map entry, so the map keeps only the last one, while the list
        // keeps all of them, such as the two loginbeg entries.
        for (ServerStandIn.Request r : ServerStandIn.requests("/bilog")) {
            JSONObject json = new JSONObject(r.params.get("data"));
            // Before login the uid is empty, which gives entries like "deviceActive " with a
            // trailing space.
            list.add(r.params.get("ac") + " " + json.getString("uid"));
            data.put(r.params.get("ac"), json);
        }
        return list;
    }

    /**
     * The points of init, login and pay reach the point URL; the role submit after login reports
     * 110 (111 without a role id); exit reports 91 and the game activity finishes.
     */
    @Test
    public void pointsRoleSubmitAndExit() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        final CustomUnityPlayerActivity game = (CustomUnityPlayerActivity) host.main();
        // Each callback is recorded and also handed to the game activity.
        OneSDK.getInstance().setListener(new OneSDKListener() {
            @Override
            public void onCallBack(int code, String msg) {
                results.add(code + " " + msg);
                game.onCallBack(code, msg);
            }
        });
        Map<String, JSONObject> data = new HashMap<>();
        assertEquals("[deviceActive , loginbeg , loginbeg ]", points(data).toString());
        JSONObject active = data.get("deviceActive");
        assertEquals("ONESDK_APP_KEY_PLACEHOLDER", active.getString("appkey"));
        assertEquals(Config.channelName, active.getString("channel"));
        assertEquals("1.6.0", active.getString("ver"));
        assertTrue(active.getString("deviceid").length() > 0);

        String uid = LoginSteps.guestLogin(host);
        assertEquals("110 roleId=0&serverId=0", results.get(1));
        // The map is empty and so has no roleId, which makes the submit answer 111.
        OneSDK.getInstance().callFunction("extendInfoSubmit", new HashMap<String, String>());
        host.settle();
        assertEquals("111 roleId is empty", results.get(2));

        LoginSteps.pay(host, "o1");
        assertEquals("[deviceActive , loginbeg , loginbeg , loginend " + uid + ", PayTrigger " + uid
                + ", PaySyncOrder " + uid + "]", points(data).toString());
        // PaySyncOrder carries the order as a JSON string under msg, so it is parsed a second time
        // to read money and cpOrderNo.
        JSONObject sync = new JSONObject(data.get("PaySyncOrder").getString("msg"));
        assertEquals("6", sync.getString("money"));
        assertEquals("o1", sync.getString("cpOrderNo"));

        // The exit callback arrives only after settle, and it must be the last one recorded.
        game.SDK_exitSDK();
        host.settle();
        assertEquals("91 exit", results.get(results.size() - 1));
        assertTrue(game.isFinishing());
    }
}
