/*
 * Turns text into the 32-character lower-case hex form of its MD5 digest.
 */
package com.example.ZxswDroidAlpha.util;

import java.security.MessageDigest;

public class HashUtil {

    /** Lower-case hex of the MD5 digest of the UTF-8 text. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions, and the NullPointerException from null text, are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
