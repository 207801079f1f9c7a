/*
 * Starts the game activity on a device that grants phone-state access and checks the start
 * sequence. The first message to the engine must be the init result. The version and privacy
 * checks must reach the OneSDK host over HTTPS with the app key and channel, and the top activity
 * must be the phone login page. activityClass and appKey are protected so that a subclass can run
 * the same checks against another activity and key.
 */
package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.baidu.mgame.onesdk.Config;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.unity3d.player.UnityPlayer;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {
    /**
     * Fixed device id given to the telephony shadow and expected as the last field of the init
     * data.
     */
    private static final String IMEI = "867530912345678";

    /**
     * The start on a device whose phone state may be read: init result (with the device's IMEI) to
     * the engine, version and privacy checks at the OneSDK server over HTTPS, then the login page. A
     * config file on shared storage, which any app may write, does not change the server.
     */
    @Test
    public void startSendsInitResultChecksWithTheServerAndOpensLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and device id are set before the activity starts, so the start already
        // sees them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        // Writes a config that names a plain-HTTP server path on shared storage; the later host
        // and https checks show it is not used.
        File config = new File(Environment.getExternalStorageDirectory(), "onesdk_config.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "{\"server_path\":\"http://sdk.one.gamesvc.example/onesdk/\"}".getBytes());
        Host host = Host.start(activityClass());

        // Each sent message is a string array whose third element is the JSON payload.
        String[] first = UnityPlayer.getSentMessages().get(0);
        JSONObject init = new JSONObject(first[2]);
        assertEquals("InitSDK", init.getString("callbackType"));
        assertEquals(0, init.getInt("code"));
        // The data field is pipe-separated: channel, 0, 1, an empty field, then the IMEI.
        assertEquals(Config.channelName + "|0|1||" + IMEI, init.getString("data"));

        // Both start-up requests must carry the same host, scheme, app key and channel.
        for (String path : new String[] {"/onesdk/checkVersion", "/onesdk/checkPrivacyProtection"}) {
            ServerStandIn.Request request = ServerStandIn.lastRequest(path);
            assertEquals("onesdk.u.gamesvc.example", request.host);
            assertTrue(request.https);
            assertEquals(appKey(), request.params.get("onesdk_appkey"));
            assertEquals(Config.channelName, request.params.get("channel"));
        }
        assertEquals(MobileActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("手机号登录"));
    }

    protected Class<? extends android.app.Activity> activityClass() {
        return CustomUnityPlayerActivity.class;
    }

    protected String appKey() {
        return "ONESDK_APP_KEY_PLACEHOLDER";
    }
}
