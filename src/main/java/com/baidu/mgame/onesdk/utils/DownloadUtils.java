/*
 * Shows a native dialog with the update log and an update button that opens the download URL in
 * whatever app handles it. In a forced update, the back key does not close the dialog and there is
 * no second button.
 */
package com.baidu.mgame.onesdk.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mgame.onesdk.OneSDKAbstract;

/**
 * Update prompt shown when checkVersion reports a new version. Type 1 is a forced update: the
 * dialog cannot be cancelled and has no cancel button.
 */
public class DownloadUtils {

    public static final int TYPE_FORCE = 1;

    /**
     * Must run on the UI thread while sdk.activity is alive, because the dialog is built on that
     * activity and shown at once.
     */
    public static void downloadApk(final OneSDKAbstract sdk, final String url, String updateLog, int type) {
        boolean force = type == TYPE_FORCE;
        AlertDialog.Builder builder = new AlertDialog.Builder(sdk.activity)
                .setTitle("发现新版本")
                .setMessage(updateLog)
                .setCancelable(!force)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK lets the viewer start in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sdk.activity.startActivity(intent);
                    }
                });
        if (!force) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }
}
