/*
 * Converts between JSON strings and objects through one shared instance built lazily from
 * createGsonBuilder. fromJson and toJson return null for null or empty input and log and return
 * null when the conversion throws, so callers test for null instead of catching.
 */
package com.huawei.hms.nearby;

import android.text.TextUtils;

public class JsonUtils {
    /**
     * volatile so that a thread skipping the lock in getGson sees a fully built instance, not a
     * partly constructed one.
     */
    public volatile static com.google.a.f_2 gson;

    public static com.google.a.g createGsonBuilder() {
        return new com.google.a.g().a().d().c().b();
    }

    /**
     * get gson instance
     *
     * @return instance of gson
     */
    public static com.google.a.f_2 getGson() {
        if (gson == null) {
            synchronized (JsonUtils.class) {
                // Checked again inside the lock so that two threads racing past the first check
                // build only one instance.
                if (gson == null) {
                    // init json utils
                    gson = createGsonBuilder().e();
                }
            }
        }
        return gson;
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json) || clazz == null) {
            return null;
        }
        try {
            return getGson().a(json, clazz);
        } catch (com.google.a.p e) {
            NearbyLog.debug("JsonUtils", "JsonParseException:" + e.getMessage());

            return null;
        }
    }

    /**
     * object to json
     *
     * @param obj Object
     * @return json string
     */
    public static String toJson(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return getGson().a(obj);
        } catch (com.google.a.p e) {
            NearbyLog.error("JsonUtils", "JsonParseException:" + e.getMessage());

            return null;
        }
    }
}
