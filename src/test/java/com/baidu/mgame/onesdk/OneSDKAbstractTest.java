/*
 * Drives the update prompt that the game shows when ServerStandIn reports a newer version than the
 * app's. The test sets the latest version on ServerStandIn and starts the game activity through
 * Host. updateDialog then finds the newest alert dialog and checks its text, and the test checks
 * the dialog's cancel rules and buttons. A second round sets a non-forced version and restarts
 * through LoginSteps, so the same dialog appears as an optional update.
 */
package com.baidu.mgame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity;
import com.pelviria.bridetra.jrtt.LoginSteps;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class OneSDKAbstractTest {

    /**
     * Takes the most recently created alert dialog and asserts that it is showing, carries the
     * new-version title 发现新版本 and shows the given update log; both calls expect 新版本 followed by
     * the version number that was set.
     */
    private static AlertDialog updateDialog(String log) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals(log, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * A newer version at the server shows the update dialog: type 1 is forced (no cancel, no "later"),
     * "立即更新" opens the download URL; otherwise it can be put off.
     */
    @Test
    public void newerVersionShowsUpdateDialog() {
        ServerStandIn.setLatestVersion(2, true);
        Host host = Host.start(CustomUnityPlayerActivity.class);
        AlertDialog dialog = updateDialog("新版本2");
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued on the main looper so that the work posted by the click has
        // happened before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(host.main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://cdn.example/game-2.apk", download.getDataString());

        // Passing false makes version 3 an optional update, and the restart runs the start-up
        // check again.
        ServerStandIn.setLatestVersion(3, false);
        LoginSteps.restart(host);
        dialog = updateDialog("新版本3");
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
