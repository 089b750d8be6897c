package org.velreren.net.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.network.DebugLog;

/**
 * Turns body bytes into text or a JSON object.
 */
public final class ParserUtils {

    private ParserUtils() {
    }

    /**
     * An unknown charset falls back to UTF-8.
     */
    public static String decodeBytes(byte[] data, String charset) {
        if (data == null) {
            return null;
        }
        try {
            return new String(data, TextUtils.isEmpty(charset) ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data, java.nio.charset.Charset.forName("UTF-8"));
        }
    }

    /**
     * @return the object, or null when the text is not a JSON object
     */
    public static JSONObject toJsonObject(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            DebugLog.warn("not a json object: %s", e.getMessage());
            return null;
        }
    }

    public static JSONObject toJsonObject(byte[] data, String charset) {
        return toJsonObject(decodeBytes(data, charset));
    }
}
