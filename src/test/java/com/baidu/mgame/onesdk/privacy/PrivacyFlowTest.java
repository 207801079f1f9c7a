package com.baidu.mgame.onesdk.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity;
import com.pelviria.bridetra.jrtt.LoginSteps;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrivacyFlowTest {

    /**
     * First start with is_open 1: the privacy screen opens over the game; "不同意" stores the refusal and
     * keeps it open, back does not close it, "同意" stores the consent and closes it; the next start
     * neither asks the server nor opens the screen.
     */
    @Test
    public void firstStartOpensPrivacyScreenUntilAgreed() {
        ServerStandIn.start();
        ServerStandIn.setPrivacyOpen(true);
        Host host = Host.start(CustomUnityPlayerActivity.class);
        assertEquals(PrivacyDialogActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("请阅读《隐私政策》后开始游戏"));
        // The consent lives in the private "PrivacyProtection" preferences under the assent key.
        SharedPreferences sp = host.main().getSharedPreferences("PrivacyProtection", 0);

        host.tap("不同意");
        assertEquals(PrivacyDialogActivity.class, host.top().getClass());
        // The contains check tells a stored refusal apart from a missing key, since the read
        // default is true.
        assertTrue(sp.contains("PrivacyProtection_assent"));
        assertFalse(sp.getBoolean("PrivacyProtection_assent", true));
        // Back must not get past the screen while consent is missing.
        host.back();
        assertEquals(PrivacyDialogActivity.class, host.top().getClass());

        host.tap("同意");
        assertTrue(sp.getBoolean("PrivacyProtection_assent", false));
        assertFalse(host.top() instanceof PrivacyDialogActivity);

        // The reset clears recorded requests, so the null below means the restart made no privacy
        // check; is_open is set again so only the stored consent keeps the screen away.
        ServerStandIn.reset();
        ServerStandIn.setPrivacyOpen(true);
        host = LoginSteps.restart(host);
        assertNull(ServerStandIn.lastRequest("/onesdk/checkPrivacyProtection"));
        assertFalse(host.top() instanceof PrivacyDialogActivity);
    }
}
