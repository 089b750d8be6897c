/*
 * Parses a query string, or a full URL whose query follows '?', into a read-only map of
 * URL-decoded values keyed by raw names.
 */
package org.velreren.android.pingback.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PingbackStringUtils {

    private PingbackStringUtils() {
    }

    public static Map<String, String> parseQueryParams(String query) {
        if (TextUtils.isEmpty(query)) {
            return Collections.emptyMap();
        }

        String str = query;
        int equalMarkPosition = query.indexOf('=');
        int questionMarkPosition = query.indexOf('?');
        if (questionMarkPosition >= 0 && equalMarkPosition > questionMarkPosition) {
            // 解析完整url
            str = query.substring(questionMarkPosition + 1);
        }

        String[] items = str.split("&");
        // A query made only of '&', such as "&&", splits to an empty array and yields the empty
        // map.
        if (items.length > 0) {
            Map<String, String> params = new HashMap<>(items.length);
            for (String item : items) {
                // With a limit of 2, later '=' signs stay in the value, so "k=a=b" gives a=b.
                // Items without '=' or with an empty name are dropped, and a repeated name keeps
                // its last value.
                String[] temp = item.split("=", 2);
                if (temp.length == 2 && !TextUtils.isEmpty(temp[0])) {
                    params.put(temp[0], urlDecoding(temp[1]));
                }
            }
            return Collections.unmodifiableMap(params);
        }
        return Collections.emptyMap();
    }

    private static String urlDecoding(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as a lone '%' leaves the raw text in place.
            return str;
        }
    }
}
