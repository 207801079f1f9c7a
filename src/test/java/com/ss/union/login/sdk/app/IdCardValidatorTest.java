/*
 * Feeds IdCardValidator.validate well-formed and malformed ID numbers, and accepted folds a
 * ParseException into false, so every case reads as accepted or not.
 */
package com.ss.union.login.sdk.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.text.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ID number check IdVerifyFragment runs before it sends a verification (where a ParseException
 * also counts as invalid).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdCardValidatorTest {

    private static boolean accepted(String idNo) {
        try {
            return IdCardValidator.validate(idNo);
        } catch (ParseException e) {
            return false;
        }
    }

    @Test
    public void acceptsOnlyEighteenCharsWithTheRightCheckCharAndAPastBirthDate() {
        // A lowercase x is accepted as the check character, the same as X.
        assertTrue(accepted("11010519491231002X"));
        assertTrue(accepted("11010519491231002x"));
        assertTrue(accepted("440304198001011239"));

        // The same number with its last character changed from 9 to 8 fails the check-character
        // test.
        assertFalse(accepted("440304198001011238"));
        // The first valid number with 1 in place of its X check character.
        assertFalse(accepted("110105194912310021"));
        assertFalse(accepted("4403041980A1011239"));

        // The birth date 19990230 does not exist.
        assertFalse(accepted("110105199902301237"));
        // The birth date 20991231 is in the future.
        assertFalse(accepted("110105209912311232"));

        // null and the empty string count as invalid, whether validate returns false or throws.
        assertFalse(accepted(null));
        assertFalse(accepted(""));
        // Seventeen and nineteen characters: only exactly eighteen can pass.
        assertFalse(accepted("44030419800101123"));
        assertFalse(accepted("4403041980010112390"));
    }
}
