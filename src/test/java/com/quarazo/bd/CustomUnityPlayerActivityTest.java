package com.quarazo.bd;

import org.robolectric.annotation.Config;

/** The start of the bd flavour, whose Application the manifest does not name: the same checks as jrtt's. */
@Config(application = BridetraApplication.class)
public class CustomUnityPlayerActivityTest extends com.pelviria.bridetra.jrtt.CustomUnityPlayerActivityTest {

    @Override
    protected Class<? extends android.app.Activity> activityClass() {
        // The inherited checks run against the bd flavour's activity.
        return CustomUnityPlayerActivity.class;
    }

    @Override
    protected String appKey() {
        // This is the key the inherited checks compare against for this flavour.
        return "YOUR_APP_KEY";
    }
}
