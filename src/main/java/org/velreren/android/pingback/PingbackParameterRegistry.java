/*
 * Keeps shared parameter appenders keyed by URL path, along with a default pingback URL and a
 * network security appender. Registration and lookup both reduce the URL to its path with
 * stripUrl, so URLs on different hosts with the same path share one entry. A lookup whose path is
 * not registered falls back to the entry under the empty key.
 */
package org.velreren.android.pingback;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.params.PingbackParameterAppender;

/**
 * 公共参数注册器
 */
public class PingbackParameterRegistry {
    private static volatile PingbackParameterRegistry mInstance;

    /**
     * Keys are paths produced by stripUrl. The empty key holds the default appender.
     */
    private final Map<String, PingbackParameterAppender> mRegistry = new HashMap<>(4);
    private String mDefaultPingbackUrl = null;
    private PingbackParameterAppender mNetworkSecurityParameterAppender;
    private static final String EMPTY_KEY = "";

    public static PingbackParameterRegistry getInstance() {
        if (mInstance == null) {
            synchronized (PingbackParameterRegistry.class) {
                if (mInstance == null) {
                    mInstance = new PingbackParameterRegistry();
                }
            }
        }
        return mInstance;
    }

    /**
     * Removes the path appenders and the default appender, but keeps the default URL and the
     * network security appender.
     */
    public void clear() {
        mRegistry.clear();
    }

    /**
     * Returns null when the path is unknown and no default appender is registered.
     */
    PingbackParameterAppender getCommonParameter(String url) {
        String key = stripUrl(url);
        if (TextUtils.isEmpty(key) || !mRegistry.containsKey(key)) {
            key = EMPTY_KEY;
        }
        return mRegistry.get(key);
    }

    String getDefaultPingbackUrl() {
        // Debug builds throw. Release builds fall back to a built-in URL and keep it for later
        // calls.
        if (TextUtils.isEmpty(mDefaultPingbackUrl)) {
            if (PingbackLog.isDebug()) {
                throw new RuntimeException("Pingback Default url not set!");
            } else {
                mDefaultPingbackUrl = "http://msg.example/v5/alt/act";
            }
        }
        return mDefaultPingbackUrl;
    }

    public PingbackParameterAppender getNetworkSecurityParameterAppender() {
        return mNetworkSecurityParameterAppender;
    }

    /**
     * 注册公共参数装配器
     *
     * @param url      特定的接口
     * @param appender 公共参数装配器
     * @see #stripUrl
     */
    public void registerCommonParameterAppender(String url, PingbackParameterAppender appender) {
        // Registering the same path again replaces the earlier appender.
        if (TextUtils.isEmpty(url) || appender == null) {
            return;
        }
        url = stripUrl(url);
        mRegistry.put(url, appender);
    }

    /**
     * 注册缺省公共参数装配器
     *
     * @param appender 公共参数装配器
     */
    public void registerDefaultCommonParameterAppender(PingbackParameterAppender appender) {
        // A null appender is accepted here, and fallback lookups then return null.
        mRegistry.put(EMPTY_KEY, appender);
    }

    /**
     * 注册默认的pingback地址
     */
    public void registerDefaultUrl(String url) {
        mDefaultPingbackUrl = url;
    }

    /**
     * 注册{@link PingbackParameterAppender} 用于装配网路安全相关参数
     *
     * @param appender 网络安全参数装配器
     */
    public void registerNetworkSecurityParameterAppender(PingbackParameterAppender appender) {
        mNetworkSecurityParameterAppender = appender;
    }

    /**
     * For example: http://msg.example/v5/alt/act -> /v5/alt/act <br>
     * For example: http://msg.example/ -> / <br>
     * For example: http://msg.example/????????v5/alt/act -> / <br>
     * For example: http://msg.example:8080/????????v5/alt/act?fejoi -> /<br>
     *
     * @param url 需要剔除HOST 端口， QUERY 的 URL
     * @return 剔除URL 端口的路径
     */
    String stripUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";

        int startIndex;
        int scheme = url.indexOf("://"); // [0,len)
        if (scheme < 0) {
            startIndex = 0;
        } else {
            startIndex = scheme + 3;
        }

        int lastIndex = url.length();
        int firstSlash = url.indexOf('/', startIndex); // [0,len]

        // No slash, or a slash only as the last character, gives "/". For example, "h/" and "h"
        // both map to "/".
        if (firstSlash >= 0 && firstSlash != lastIndex - 1) {
            int firstQuery = url.indexOf('?', startIndex);
            if (firstQuery < 0) {
                firstQuery = lastIndex; // [0,len]
            }
            // A query before or right after the first slash also maps to "/".
            if (firstQuery <= firstSlash + 1) {
                return String.valueOf('/');
            }
            return url.substring(firstSlash, firstQuery);
        }

        return String.valueOf('/');
    }
}
