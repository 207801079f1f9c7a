package com.ss.union.gamecommon.util;

import java.math.BigDecimal;

/**
 * Decimal rounding for prices shown on screen.
 */
public class MathExtend {

    private MathExtend() {
    }

    /**
     * Rounds half up to scale digits and keeps trailing zeros: "10.0" with scale 2 gives "10.00".
     */
    public static String round(String value, int scale) {
        // HALF_UP rounds away from zero, so "-2.345" gives "-2.35". Null or non-numeric text
        // throws.
        return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
