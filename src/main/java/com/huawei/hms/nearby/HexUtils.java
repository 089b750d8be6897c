package com.huawei.hms.nearby;

import java.util.Locale;

/**
 * Hex conversion with two lowercase characters per byte.
 */
public class HexUtils {

    /**
     * bytes to hex string
     * @param bs the byte to be transformed
     * @return hex string
     */
    public static String toHexString(byte[] bs) {
        StringBuilder builder;

        builder = new StringBuilder(bs.length * 2);
        for (byte b : bs) {
            // With a byte argument, %02x prints negative values unsigned, e.g. -1 gives "ff".
            builder.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return builder.toString();
    }

    /**
     * hex string to byte[]
     * @param string the hex string to be transformed
     * @return byte[]
     */
    public static byte[] fromHexString(String string) {
        // An odd trailing character is ignored, e.g. "abc" gives the single byte 0xab.
        byte[] result = new byte[string.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int index = i * 2;
            result[i] = (byte) ((Character.digit(string.charAt(index), 16) << 4)
                    + Character.digit(string.charAt(index + 1), 16));
        }
        return result;
    }
}
