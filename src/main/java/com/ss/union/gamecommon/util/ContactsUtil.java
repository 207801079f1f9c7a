package com.ss.union.gamecommon.util;

import android.telephony.TelephonyManager;

/**
 * Reads the device's own phone number.
 */
public class ContactsUtil {

    private ContactsUtil() {
    }

    /**
     * The SIM's line number without a leading "+86"; "" when unknown or not permitted.
     */
    public static String getLocalMobile(TelephonyManager tm) {
        String number = null;
        try {
            // A missing phone permission throws SecurityException and is reported as "", like an
            // unknown number.
            number = tm.getLine1Number();
        } catch (SecurityException e) {
            return "";
        }
        if (number == null) {
            return "";
        }
        // Only the exact "+86" prefix is stripped: "+86123" gives "123", while "0086123" is
        // unchanged.
        if (number.startsWith("+86")) {
            number = number.substring(3);
        }
        return number;
    }
}
