package com.ss.union.gamecommon.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.pelviria.bridetra.jrtt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Names resolve against the app's own resources, per type, whatever context ResourcesId was
 * started with; unknown or empty names give 0.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesIdTest {

    @Test
    public void namesResolvePerTypeAgainstTheAppResources() {
        ResourcesId.init(Robolectric.buildActivity(Activity.class).setup().get());
        ResourcesId ids = ResourcesId.inst();

        // One name, two types (BrowserFragment's layout and BrowserActivity's container id).
        assertEquals(R.layout.browser_fragment, ids.getId("layout", "browser_fragment"));
        assertEquals(R.id.browser_fragment, ids.getId("id", "browser_fragment"));
        assertEquals(R.layout.browser_fragment, ids.getId("layout", "browser_fragment"));
        assertEquals(R.string.error_mobile_empty, ids.getId("string", "error_mobile_empty"));

        assertEquals(0, ids.getId("string", "no_such_string"));
        assertEquals(0, ids.getId("string", ""));
    }
}
