/*
 * Keeps a String value plus a list of single-entry tag maps. putExtraValue appends one map per
 * call, and getExtraValue returns the first match or the default. isAllowed refuses any tag that
 * was put, so putting a tag both records its value and blocks it. Every read returns the default
 * while valueStrategy is 2.
 */
package com.velreren.baselib.privacy.visit;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velreren.baselib.privacy.PrivacyConstants.LevelNames;

import org.velreren.android.debuglog.DebugLog;

public final class StringAccess extends BasePrivacyAccess implements PrivacyAccess {

    private volatile String value;
    private volatile List<Map<String, String>> extrasValue = new ArrayList<>();
    private volatile String defaultValue;

    public StringAccess(String visitTag, final String permission, boolean hasInputParams, int interval, final String defaultValue) {
        intervalLevel = interval;
        this.defaultValue = defaultValue;
        this.visitTag = visitTag;
        this.permission = permission;
        this.hasInputParams = hasInputParams;
    }

    public String getValue() {
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("PrivacyApi", this);
        }
        // 禁止读取时返回默认值
        if (valueStrategy == 2) {
            return defaultValue;
        }
        // A never-set or null value becomes the empty string, which stays stored.
        if (value == null) {
            value = "";
        }
        return value;
    }

    public void setValue(String v) {
        this.value = v;
    }

    public String getExtraValue(String tag) {
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("PrivacyApi", this);
        }
        if (valueStrategy == 2) {
            return defaultValue;
        }
        // Scans in insertion order: after putExtraValue("x","1") and then putExtraValue("x","2"),
        // the result is "1". An unknown tag gives defaultValue, and a tag stored with null gives
        // null.
        for (Map<String, String> info : extrasValue) {
            if (info != null && info.containsKey(tag)) {
                return info.get(tag);
            }
        }
        return defaultValue;
    }

    public List<Map<String, String>> getExtrasValue() {
        // Returns the live list itself, so changes made by the caller affect both getExtraValue
        // and isAllowed.
        return extrasValue;
    }

    public void putExtraValue(String tag, String value) {
        // Null or empty tags are dropped, and a repeated tag adds another map rather than
        // replacing the earlier one.
        if (!TextUtils.isEmpty(tag)) {
            Map<String, String> info = new HashMap<>();
            info.put(tag, value);
            extrasValue.add(info);
        }
    }

    @Override
    public boolean isAllowed(String tag) {
        if (hasInputParams) {
            if (!TextUtils.isEmpty(tag)) {
                for (Map<String, String> info : extrasValue) {
                    if (info != null && info.containsKey(tag)) {
                        //命中禁止
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "[visit: " + visitTag + "], valueStrategy=" + LevelNames.getLevelName(valueStrategy) + ", hasInputParams=" + hasInputParams + ", value=" + value + ", extrasValue=" + extrasValue + ", defaultValue=" + defaultValue + ", intervalLevel=" + intervalLevel + ", timeStamp=" + timeStamp + ", callNumber=" + callNumber + ", readWithPermission=" + readWithPermission + ", permission=" + permission;
    }
}
