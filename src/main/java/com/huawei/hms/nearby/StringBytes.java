/*
 * Encodes text as UTF-8, returning an empty array for null or empty input.
 */
package com.huawei.hms.nearby;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

public class StringBytes {
    public static byte[] toBytes(String text) {
        if (TextUtils.isEmpty(text)) {
            return new byte[0];
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
