/*
 * Turns a URL or bare query string into an unmodifiable map of keys to UTF-8-decoded values.
 */
package org.velreren.android.pingback.device;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 跟 url 相关的一些解析
 */
public class UrlParser {

    /**
     * A value that fails decoding, such as one with a stray "%", is returned undecoded.
     */
    private static String decodeValue(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    public static Map<String, String> parseQuery(String url) {
        if (TextUtils.isEmpty(url)) {
            return Collections.emptyMap();
        }

        int firstEquals = url.indexOf('=');
        int lastQuestionMark = url.indexOf('?');
        if (lastQuestionMark >= 0 && firstEquals > lastQuestionMark) {
            url = url.substring(lastQuestionMark + 1);
        }

        String[] params = url.split("&");
        if (params.length > 0) {
            Map<String, String> map = new HashMap<>(params.length);
            for (String param : params) {
                // A limit of 2 keeps later '=' in the value, so "k=a=b" maps k to "a=b". Pieces
                // without '=' or with an empty key are dropped, and keys are not decoded.
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2 && !TextUtils.isEmpty(keyValue[0])) {
                    map.put(keyValue[0], decodeValue(keyValue[1]));
                }
            }
            return Collections.unmodifiableMap(map);
        }

        return Collections.emptyMap();
    }

}
