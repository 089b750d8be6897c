/*
 * Keeps process-wide static configuration strings, two of them deprecated, plus a private
 * readiness flag that isReady reports. setLegacyAppId overwrites legacyAppId for every later
 * reader.
 */
package org.velreren.context.config;

public final class WeChatConfig {
    @Deprecated
    public static String legacyAppId = "";
    @Deprecated
    public static String legacyKey;
    public static String wxAppId = "YOUR_WECHAT_APP_ID";
    private static boolean ready = false;

    public static void setLegacyAppId(String id) {
        legacyAppId = id;
    }

    public static boolean isReady() {
        return ready;
    }
}
