/*
 * Fragment that asks for screen capture as soon as it is created. It passes the system's answer,
 * its result code and grant intent, on as its activity's result and then finishes that activity,
 * so the caller that started the activity receives the grant.
 */
package com.ss.union.sdk.videoshare.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Screen of the screen-record flow: asks the user for screen capture consent and ends the page
 * with the answer as its result.
 */
public class ScreenRecordFragment extends Fragment {
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager projectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // With no projection service the page ends as cancelled, with no data.
        if (projectionManager == null) {
            finishWithResult(Activity.RESULT_CANCELED, null);
            return;
        }
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests are ignored and leave the activity open.
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            finishWithResult(resultCode, data);
        }
    }

    private void finishWithResult(int resultCode, Intent data) {
        Activity activity = getActivity();
        // A detached fragment has no activity, and its result is then dropped.
        if (activity != null) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }
}
