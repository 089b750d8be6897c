/*
 * Keeps an int value with a fallback default and uses the shared BasePrivacyAccess state to decide
 * what a read returns: the default while valueStrategy is 2, otherwise the last value passed to
 * setValue. The tag-keyed extrasValue list only feeds isAllowed and toString here, and no method
 * of this class fills it.
 */
package com.velreren.baselib.privacy.visit;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.velreren.baselib.privacy.PrivacyConstants.LevelNames;

import org.velreren.android.debuglog.DebugLog;

public final class IntAccess extends BasePrivacyAccess implements PrivacyAccess {

    private volatile int value;
    private volatile List<Map<String, Integer>> extrasValue = new ArrayList<>();
    private volatile int defaultValue;

    public IntAccess(String visitTag, final String permission, boolean hasInputParams, int interval, final int defaultValue) {
        intervalLevel = interval;
        this.defaultValue = defaultValue;
        this.visitTag = visitTag;
        this.permission = permission;
        this.hasInputParams = hasInputParams;
    }

    public int getValue() {
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("PrivacyApi", this);
        }
        // 禁止读取时返回默认值
        if (valueStrategy == 2) {
            return defaultValue;
        }
        // Before any setValue this is the int field's initial 0, not defaultValue; the default is
        // used only under strategy 2.
        return value;
    }

    public void setValue(int v) {
        this.value = v;
    }

    @Override
    public boolean isAllowed(String tag) {
        // A key whose mapped Integer is null still counts as a hit, since only containsKey is
        // checked.
        if (hasInputParams) {
            if (!TextUtils.isEmpty(tag)) {
                for (Map<String, Integer> info : extrasValue) {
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
