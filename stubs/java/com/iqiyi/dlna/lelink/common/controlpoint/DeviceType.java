/*
 * Stand-in for the DLNA cast SDK's device filter of the control point.
 */
package com.iqiyi.dlna.lelink.common.controlpoint;

public enum DeviceType {
    ALL(""), MEDIA_RENDERER("MediaRenderer");

    private final String typeFragment;

    DeviceType(String typeFragment) {
        this.typeFragment = typeFragment;
    }

    public boolean matches(String deviceType) {
        return deviceType != null && deviceType.contains(typeFragment);
    }
}
