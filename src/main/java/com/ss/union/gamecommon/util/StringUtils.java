package com.ss.union.gamecommon.util;

import java.nio.charset.Charset;

/**
 * Null-safe string checks, and the XOR encoding applied to sensitive request fields.
 */
public class StringUtils {

    private static final int XOR_KEY = 5;
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Two nulls are equal; null never equals a non-null string.
     */
    public static boolean equal(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * True when any character lies in the common CJK range \u4e00-\u9fa5.
     */
    public static boolean containChinese(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Each char is tested on its own, so ideographs outside the Basic Multilingual Plane
            // do not count.
            if (c >= '\u4e00' && c <= '\u9fa5') {
                return true;
            }
        }
        return false;
    }

    /**
     * Each UTF-8 byte is XORed with the key and written as two lower-case hex digits, e.g. "12"
     * gives "3437". Null and "" are returned unchanged.
     */
    public static String encryptWithXor(String str) {
        if (isEmpty(str)) {
            return str;
        }
        byte[] bytes = str.getBytes(Charset.forName("UTF-8"));
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask keeps a negative byte in 0..255: 0xE4 reads as -28, XOR 5 gives -31, masked
            // to 0xE1, written "e1". Applying the same key to the decoded bytes reverses it.
            int v = (b ^ XOR_KEY) & 0xff;
            sb.append(HEX_DIGITS[v >> 4]);
            sb.append(HEX_DIGITS[v & 0x0f]);
        }
        return sb.toString();
    }
}
