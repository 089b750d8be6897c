/*
 * Wraps android.util.Base64 so that malformed input or any other failure is logged instead of
 * thrown.
 */
package com.huawei.hms.nearby;

import android.util.Base64;

public class Base64Utils {
    public static final String tag = "k";

    public static byte[] decode(byte[] s, int flags) {
        try {
            return Base64.decode(s, flags);
        } catch (Exception e) {
            NearbyLog.error(tag, e.getClass().getSimpleName() + " , message0 : " + e.getMessage());
            // Both decode methods return an empty array on failure, while encodeToString returns
            // null, so only encoding results need a null check.
            return new byte[0];
        }
    }

    public static String encodeToString(byte[] input, int flags) {
        try {
            return Base64.encodeToString(input, flags);
        } catch (Exception e) {
            NearbyLog.error(tag, e.getClass().getSimpleName() + " , message5 : " + e.getMessage());
            return null;
        }
    }

    public static byte[] decodeString(String s, int flags) {
        try {
            return Base64.decode(s, flags);
        } catch (Exception e) {
            NearbyLog.error(tag, e.getClass().getSimpleName() + " , message2 : " + e.getMessage());
            return new byte[0];
        }
    }
}
