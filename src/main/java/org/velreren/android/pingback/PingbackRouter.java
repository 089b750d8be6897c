/*
 * Process-wide singleton that maps URL path keys to pingback processors and holds a fallback
 * default URL. selectProcessor reduces a URL to the path between the host and the query, and falls
 * back to the entry under the empty key when that path has no processor.
 */
package org.velreren.android.pingback;

import org.velreren.android.pingback.internal.log.PingbackLog;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.processor.PingbackProcessor;

public class PingbackRouter {
    private final Map<String, PingbackProcessor> processors = new HashMap<>(4);
    private String defaultUrl = null;
    private PingbackProcessor defaultProcessor;

    private static volatile PingbackRouter instance;

    /**
     * Double-checked locking: the volatile field lets threads skip the lock once the instance
     * exists, and the second check inside the lock prevents a second instance.
     */
    public static PingbackRouter getInstance() {
        if (instance == null) {
            synchronized (PingbackRouter.class) {
                if (instance == null) {
                    instance = new PingbackRouter();
                }
            }
        }
        return instance;
    }

    public PingbackProcessor getDefaultProcessor() {
        return defaultProcessor;
    }

    PingbackProcessor selectProcessor(String url) {
        String key = extractRouteKey(url);

        // Unknown or empty keys fall back to the entry under "". If that entry does not exist
        // either, the result is null.
        if (TextUtils.isEmpty(key) || !processors.containsKey(key)) {
            key = "";
        }

        return processors.get(key);
    }

    String getDefaultUrl() {
        if (TextUtils.isEmpty(defaultUrl)) {
            PingbackLog.logError("PingbackManager", new PingbackException("Pingback Default url not " +
                    "set!"));
            // The fallback is stored in defaultUrl, so the error is logged only on the first call
            // that finds the URL unset.
            defaultUrl = "http://msg.pingback.example/v5/alt/act";
        }

        return defaultUrl;
    }

    /**
     * 取请求路径(域名之后, '?'之前)
     */
    String extractRouteKey(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        final String protocolSep = "://";
        int pos = url.indexOf(protocolSep);
        if (pos < 0) {
            pos = 0;
        } else {
            pos += protocolSep.length();
        }

        final int len = url.length();
        int hostPos = url.indexOf('/', pos);
        if (hostPos < 0 || hostPos == len - 1) {
            return String.valueOf('/');
        }
        int endPos = url.indexOf('?', pos);
        if (endPos < 0) {
            endPos = len;
        }

        // A '?' placed right after the path slash, or before it, as in "h.com/?x" or "h.com?x/y",
        // yields "/".
        if (endPos <= hostPos + 1) {
            return String.valueOf('/');
        }

        return url.substring(hostPos, endPos);
    }
}
