/*
 * Hashes text with MD5 and writes the 16-byte digest as 32 lower-case hex characters, using one
 * lookup table shared by hash and toHexChar.
 */
package org.velreren.video.crypto;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex, for ids and file names.
 */
public final class HashUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private HashUtils() {
    }

    public static String hash(String text) {
        // null is hashed as the empty string, so null and "" give the same result.
        if (text == null) {
            text = "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Shifting then masking keeps negative bytes in 0..15. For b = -1 (0xff), (-1 >>
                // 4) & 0x0f = 15 and -1 & 0x0f = 15, giving "ff".
                sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param value 0 to 15
     */
    public static String toHexChar(int value) {
        // The mask wraps values outside 0..15; for example, 17 gives "1".
        return String.valueOf(HEX[value & 0x0f]);
    }
}
