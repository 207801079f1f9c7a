package com.ss.union.gamecommon.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 and HMAC-SHA1 over the UTF-8 bytes of a string.
 */
public class DigestUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private DigestUtils() {
    }

    /**
     * Lower-case hex MD5; null for null input or when MD5 is unavailable.
     */
    public static String md5Hex(String data) {
        if (data == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(data.getBytes(UTF_8));
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // The mask removes the sign extension of a byte: 0xF0 reads as -16, shifts to -1
                // and masks to 15, giving "f". A 16-byte digest yields 32 characters.
                out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
            }
            return new String(out);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The raw 20-byte HmacSHA1 of data under key; null if the algorithm is unavailable.
     */
    public static byte[] hmacSHA1(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // A null data or key throws NullPointerException inside the try, so it is logged and
            // null is returned too.
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"));
            return mac.doFinal(data.getBytes(UTF_8));
        } catch (Exception e) {
            Logger.w("DigestUtils", "hmacSHA1 exception: " + e);
            return null;
        }
    }
}
