/*
 * Holds a ClipData value on top of the shared BasePrivacyAccess state. setValue stores it, and
 * getValue returns it or, when valueStrategy is 2, the default given to the constructor. Unlike
 * the list-typed classes, getValue makes no null substitution, so outside strategy 2 it returns
 * null before any setValue.
 */
package com.velreren.baselib.privacy.visit;

import android.content.ClipData;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.velreren.baselib.privacy.PrivacyConstants.LevelNames;

import org.velreren.android.debuglog.DebugLog;

public class ClipDataAccess extends BasePrivacyAccess implements PrivacyAccess {

    private volatile ClipData value;
    private volatile List<Map<String, ClipData>> extrasValue = new ArrayList<>();
    private volatile ClipData defaultValue;

    public ClipDataAccess(String visitTag, final String permission, boolean hasInputParams, int interval, final ClipData defaultValue) {
        intervalLevel = interval;
        this.defaultValue = defaultValue;
        this.visitTag = visitTag;
        this.permission = permission;
        this.hasInputParams = hasInputParams;
    }

    public ClipData getValue() {
        if (DebugLog.isDebug()) {
            // Logging goes through toString, so every read while DebugLog.isDebug() is true prints
            // the value, the default and all counters.
            DebugLog.infoArgs("PrivacyApi", this);
        }
        // 禁止读取时返回默认值
        if (valueStrategy == 2) {
            return defaultValue;
        }
        return value;
    }

    public void setValue(ClipData v) {
        this.value = v;
    }

    @Override
    public boolean isAllowed(String tag) {
        // True only when hasInputParams is set, the tag is non-empty and no map in extrasValue has
        // the tag as a key; no method of this class adds to extrasValue.
        if (hasInputParams) {
            if (!TextUtils.isEmpty(tag)) {
                for (Map<String, ClipData> info : extrasValue) {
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
