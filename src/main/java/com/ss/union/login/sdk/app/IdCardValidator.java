package com.ss.union.login.sdk.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks an 18-character resident ID number: 17 digits, a valid past birth date at positions 7-14
 * and the check character computed from the weighted digit sum.
 */
public final class IdCardValidator {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    private IdCardValidator() {
    }

    public static boolean validate(String idNo) throws ParseException {
        if (idNo == null || idNo.length() != 18) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = idNo.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            // The check character is CHECK_CODES at sum % 11, e.g. sum 200 gives 200 % 11 = 2,
            // which is 'X'.
            sum += (c - '0') * WEIGHTS[i];
        }
        // A lower-case 'x' is accepted as 'X'.
        char check = Character.toUpperCase(idNo.charAt(17));
        if (check != CHECK_CODES.charAt(sum % 11)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects dates such as month 13 by throwing ParseException to the caller,
        // instead of rolling them over or returning false.
        format.setLenient(false);
        Date birth = format.parse(idNo.substring(6, 14));
        // Midnight today is before now, so only future birth dates fail.
        return birth.before(new Date());
    }
}
