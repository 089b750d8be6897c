/*
 * Holds a list of PackageInfo that getValue returns under the valueStrategy rule shared by the
 * access classes. isAllowed answers per tag from extrasValue, which no method of this class fills.
 */
package com.velreren.baselib.privacy.visit;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.velreren.baselib.privacy.PrivacyConstants.LevelNames;

import org.velreren.android.debuglog.DebugLog;

public class PackageInfoAccess extends BasePrivacyAccess implements PrivacyAccess {

    private volatile List<PackageInfo> value;
    private volatile List<Map<String, List<PackageInfo>>> extrasValue = new ArrayList<>();
    private volatile List<PackageInfo> defaultValue;

    public PackageInfoAccess(String visitTag, final String permission, boolean hasInputParams, int interval, final List<PackageInfo> defaultValue) {
        intervalLevel = interval;
        this.defaultValue = defaultValue;
        this.visitTag = visitTag;
        this.permission = permission;
        this.hasInputParams = hasInputParams;
    }

    public List<PackageInfo> getValue() {
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("PrivacyApi", this);
        }
        // 禁止读取时返回默认值
        if (valueStrategy == 2) {
            // Returned as given, so a null default yields null here, even though the stored-value
            // path below never does.
            return defaultValue;
        }
        // Lazy initialisation: setValue(null) followed by getValue leaves a fresh empty list
        // stored, not null.
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }

    public void setValue(List<PackageInfo> v) {
        this.value = v;
    }

    @Override
    public boolean isAllowed(String tag) {
        if (hasInputParams) {
            // An empty or null tag falls through to false even when hasInputParams is set, because
            // TextUtils.isEmpty treats both alike.
            if (!TextUtils.isEmpty(tag)) {
                for (Map<String, List<PackageInfo>> info : extrasValue) {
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
