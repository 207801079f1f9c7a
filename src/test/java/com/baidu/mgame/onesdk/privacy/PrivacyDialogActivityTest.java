package com.baidu.mgame.onesdk.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.mgame.onesdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The privacy screen opened by PrivacyDialog.show() inflates privacy_dialog through the ids pinned in
 * com.baidu.mgame.onesdk.R and shows the title, the text and both buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogActivityTest {

    private static TextView shown(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        assertTrue(view != null && view.isShown());
        assertEquals(text, view.getText().toString());
        return view;
    }

    @Test
    public void privacyScreenShowsTextAndButtons() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        new PrivacyDialog.Builder(game).setPrivacyContent("请阅读《隐私政策》后开始游戏").build().show();
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity privacy = Robolectric.buildActivity(PrivacyDialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        shown(privacy, R.id.privacy_title, "用户协议与隐私政策");
        shown(privacy, R.id.privacy_content, "请阅读《隐私政策》后开始游戏");
        shown(privacy, R.id.privacy_close_btn, "不同意");
        shown(privacy, R.id.privacy_agree_btn, "同意").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(privacy.isFinishing());
        assertTrue(game.getSharedPreferences("PrivacyProtection", 0).getBoolean("PrivacyProtection_assent", false));
    }
}
