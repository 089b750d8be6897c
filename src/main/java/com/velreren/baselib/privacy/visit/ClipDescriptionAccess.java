/*
 * Wraps a ClipDescription with the same read rules as the other access classes. setValue stores
 * it, and getValue yields the constructor's default when valueStrategy is 2, otherwise the stored
 * value.
 */
package com.velreren.baselib.privacy.visit;

import android.content.ClipDescription;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.velreren.baselib.privacy.PrivacyConstants.LevelNames;

import org.velreren.android.debuglog.DebugLog;

public class ClipDescriptionAccess extends BasePrivacyAccess implements PrivacyAccess {

    private volatile ClipDescription value;
    private volatile List<Map<String, ClipDescription>> extrasValue = new ArrayList<>();
    private volatile ClipDescription defaultValue;

    public ClipDescriptionAccess(String visitTag, final String permission, boolean hasInputParams, int interval, final ClipDescription defaultValue) {
        intervalLevel = interval;
        this.defaultValue = defaultValue;
        this.visitTag = visitTag;
        this.permission = permission;
        this.hasInputParams = hasInputParams;
    }

    public ClipDescription getValue() {
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("PrivacyApi", this);
        }
        // 禁止读取时返回默认值
        if (valueStrategy == 2) {
            return defaultValue;
        }
        // Null before any setValue, unlike the list and String variants, which substitute an empty
        // value.
        return value;
    }

    public void setValue(ClipDescription v) {
        this.value = v;
    }

    @Override
    public boolean isAllowed(String tag) {
        // Example: hasInputParams true with an empty extrasValue allows any non-empty tag such as
        // "x", while a null or empty tag is refused; hasInputParams false refuses every tag.
        if (hasInputParams) {
            if (!TextUtils.isEmpty(tag)) {
                for (Map<String, ClipDescription> info : extrasValue) {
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
        // LevelNames.getLevelName turns the numeric valueStrategy into a readable name for this
        // log line.
        return "[visit: " + visitTag + "], valueStrategy=" + LevelNames.getLevelName(valueStrategy) + ", hasInputParams=" + hasInputParams + ", value=" + value + ", extrasValue=" + extrasValue + ", defaultValue=" + defaultValue + ", intervalLevel=" + intervalLevel + ", timeStamp=" + timeStamp + ", callNumber=" + callNumber + ", readWithPermission=" + readWithPermission + ", permission=" + permission;
    }
}
