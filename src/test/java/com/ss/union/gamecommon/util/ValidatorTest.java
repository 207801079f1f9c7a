package com.ss.union.gamecommon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The SMS login form's checks, built as SmsLoginFragment builds its login validator (messages and
 * length looked up through ResourcesId): each input stops at the first failing rule and shows
 * that rule's message. The phone's rules are met here: LoginMistakesTest shows theirs on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    @Test
    public void smsLoginFormStopsAtTheFirstFailingRuleWithItsMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ResourcesId.inst needs init to have run first.
        ResourcesId.init(activity);
        ResourcesId ids = ResourcesId.inst();
        EditText phone = new EditText(activity);
        EditText code = new EditText(activity);
        // The length rule uses the configured mobile_max_length; the 11-digit phone below meets
        // it.
        int length = activity.getResources().getInteger(ids.getId("integer", "mobile_max_length"));
        Validator validator = Validator.with(activity)
                .notEmpty(phone, ids.getId("string", "error_mobile_empty"))
                .lengthEqual(phone, length, ids.getId("string", "error_mobile_length"))
                .notEmpty(code, ids.getId("string", "error_code_empty"))
                .noChineseChar(code, ids.getId("string", "error_password_chinese"));

        phone.setText("13800138000");
        // The phone passes its rules, so the first failure is the empty code.
        assertRejected(validator, "请输入短信验证码");
        code.setText("12三4");
        // A code that is no longer empty now fails at its next rule.
        assertRejected(validator, "不能包含中文字符");

        code.setText("1234");
        ShadowToast.reset();
        assertTrue(validator.check());
        // Toasts are shown through the main looper, so it is idled before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static void assertRejected(Validator validator, String message) {
        // Cleared so only this check's toast is counted. Exactly one shows, because checking stops
        // at the first failing rule.
        ShadowToast.reset();
        assertFalse(validator.check());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }
}
