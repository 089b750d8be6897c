/*
 * Deprecated base for LegacyContextSource implementations. It fills in device-derived values
 * (session id, app version and IMEI from DeviceInfo2), the application context from ContextHolder,
 * and a status of "-1". Its source tag and source id start empty and change only through their
 * setters. Client, user, device, platform and channel ids are not defined here.
 */
package org.velreren.android.pingback.context;

import android.content.Context;

import org.velreren.android.pingback.device.DeviceInfo2;

/**
 * Pingback运行上下文
 */
@Deprecated
public abstract class LegacyContext implements LegacyContextSource {

    private String sourceTag = "";
    private String sourceId = "";

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public String getSerialNumber() {
        return DeviceInfo2.getSessionId();
    }

    @Override
    public Context getContext() {
        return ContextHolder.getContext();
    }

    @Override
    public String getStatus() {
        // Status follows getDefaultStatus, so overriding that one method changes both values.
        return getDefaultStatus();
    }

    @Override
    public String getAppVersion() {
        return DeviceInfo2.getAppVersion();
    }

    @Override
    public String getSourceTag() {
        return sourceTag;
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public String getImei() {
        return DeviceInfo2.getImei();
    }

    @Override
    public String getDefaultStatus() {
        return "-1";
    }
}
