package com.pelviria.bridetra.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.baidu.mgame.onesdk.Config;

import host.Host;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The engine's calls that answer from the device and the SDK, on a device whose phone state may be read. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private static final String IMEI = "867530912345678";
    private static final String SIM = "89860012345678901234";
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";

    private TelephonyManager tm;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setSimSerialNumber(SIM);
        // The device ID is built from these three values.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /**
     * The info calls answer from the device and the SDK, and without the phone-state permission
     * fall back (the init result's IMEI is checked by the start test).
     */
    @Test
    public void infoCallsAnswerFromDeviceAndSdk() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        CustomUnityPlayerActivity game = (CustomUnityPlayerActivity) host.main();
        assertEquals(IMEI, CustomUnityPlayerActivity.getIMEI());
        // The expected value repeats the formula: ANDROID_ID's hash in the high half; IMEI's hash
        // shifted left 32 ORed with SIM's hash, which is widened to long and sign-extends when
        // negative.
        assertEquals(new UUID(ANDROID_ID.hashCode(), ((long) IMEI.hashCode() << 32) | SIM.hashCode()).toString(),
                CustomUnityPlayerActivity.getDeviceID());
        assertEquals(Config.channelName, game.GetChannel());
        assertEquals("", game.GetSubChannel());

        game.showToast("体力已满");
        host.settle();
        assertEquals("体力已满", ShadowToast.getTextOfLatestToast());
        game.showMessage("{\"code\":0}");
        host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("回调参数", shadowOf(dialog).getTitle().toString());
        assertEquals("{\"code\":0}", shadowOf(dialog).getMessage().toString());

        // Taken away after the start, so the IMEI and device ID must be read again on each call
        // and fall back to "" and "no device id".
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertEquals("", CustomUnityPlayerActivity.getIMEI());
        assertEquals("no device id", CustomUnityPlayerActivity.getDeviceID());
    }

    /** The role info the activity hands to the SDK's role submit and pay carries the role's creation time. */
    @Test
    public void roleInfoForSdkHasCreationTime() {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        // The value comes from the activity's role data, not from the server.
        assertEquals("1382542569", ((CustomUnityPlayerActivity) host.main()).dataUtils.getRoleInfo().get("roleCTime"));
    }
}
