/*
 * Holds one list of ApplicationInfo on top of the shared BasePrivacyAccess state. A caller stores
 * the list with setValue and reads it with getValue, which hands back the constructor's default
 * instead when valueStrategy is 2. isAllowed consults a list of tag-keyed maps, but no method here
 * adds to it, so while it stays empty every non-empty tag is allowed when hasInputParams is set.
 */
package com.velreren.baselib.privacy.visit;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.velreren.baselib.privacy.PrivacyConstants.LevelNames;

import org.velreren.android.debuglog.DebugLog;

public class ApplicationInfoAccess extends BasePrivacyAccess implements PrivacyAccess {

    private volatile List<ApplicationInfo> value;
    private volatile List<Map<String, List<ApplicationInfo>>> extrasValue = new ArrayList<>();
    private volatile List<ApplicationInfo> defaultValue;

    public ApplicationInfoAccess(String visitTag, final String permission, boolean hasInputParams, int interval, final List<ApplicationInfo> defaultValue) {
        intervalLevel = interval;
        this.defaultValue = defaultValue;
        this.visitTag = visitTag;
        this.permission = permission;
        this.hasInputParams = hasInputParams;
    }

    public List<ApplicationInfo> getValue() {
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("PrivacyApi", this);
        }
        // 禁止读取时返回默认值
        if (valueStrategy == 2) {
            return defaultValue;
        }
        // A never-set or null value is replaced by a new empty list that is also stored, so later
        // calls return that same list.
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }

    public void setValue(List<ApplicationInfo> v) {
        this.value = v;
    }

    @Override
    public boolean isAllowed(String tag) {
        // Example: with hasInputParams true and extrasValue holding a map keyed "a", tag "a" gives
        // false, "b" gives true and "" gives false; with hasInputParams false, every tag gives
        // false.
        if (hasInputParams) {
            if (!TextUtils.isEmpty(tag)) {
                for (Map<String, List<ApplicationInfo>> info : extrasValue) {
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
