/*
 * Supplies defaults for most PingbackContext getters so a subclass only fills in the rest: session
 * id, app version and IMEI come from DeviceInfo2, the Android context comes from ContextHolder,
 * status falls back to the "-1" of getDefaultStatus, and the other getters return empty strings.
 * getClientId and getSourceTag are not defined here and are left to subclasses.
 */
package org.velreren.android.pingback.context;

import android.content.Context;

import org.velreren.android.pingback.device.DeviceInfo2;

/**
 * 还有一些字段无法获得，需要实现类去赋值
 * Pingback运行上下文
 */
public abstract class BaseContext implements PingbackContext {

    protected BaseContext() {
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
        // Status is routed through getDefaultStatus, so a subclass that overrides only the default
        // also changes the status.
        return getDefaultStatus();
    }

    @Override
    public String getAppVersion() {
        return DeviceInfo2.getAppVersion();
    }

    public String getImei() {
        return DeviceInfo2.getImei();
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getChannel() {
        return "";
    }

    @Override
    public String getDeviceId() {
        return "";
    }

    public String getDefaultStatus() {
        return "-1";
    }

    @Override
    public String getPlatformId() {
        return "";
    }

    @Override
    public String getSourceId() {
        return "";
    }

    @Override
    public String getExtraParams() {
        return "";
    }

    @Override
    public String getExtraInfo() {
        return "";
    }
}
