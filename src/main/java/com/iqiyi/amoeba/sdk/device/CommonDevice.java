/*
 * Base type for devices holding a display name, an avatar checksum, a role and a state, plus the
 * enums for roles, connection states and transports used across the package.
 */
package com.iqiyi.amoeba.sdk.device;

public class CommonDevice {


    public enum DeviceRole {
        NONE, OWNER, CLIENT, NEARBY
    }

    public enum DeviceState {
        INIT,
        KNOW,
        AVAILABLE,
        INVITED,
        CONNECT_WAIT,
        CONNECTING,
        BT_CONNECTED,
        CONNECTED,
        LAN_CONNECTED,
        DISCONNECTED;

    }

    public enum ConnectionType {
        WIFI_DIRECT,
        WIFI_HOTSPOT,
        BLUETOOTH,
        LAN,
        HMS_NEARBY,
        NONE
    }

    protected String name = "UnSpecified";
    /**
     * AmoebaDevice turns this into one avatar character through SdkUtils.avatarIdToChar.
     */
    protected int checksum = 0;
    protected DeviceRole role = DeviceRole.NONE;
    /**
     * New devices start as AVAILABLE, not INIT.
     */
    protected DeviceState state = DeviceState.AVAILABLE;

    public DeviceRole getRole() {
        return role;
    }

    public void setRole(DeviceRole role) {
        this.role = role;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    @Override
    public String toString() {
        return name;
    }

    public String describe() {
        return "CommonDevice{" +
                "name='" + name + '\'' +
                ", role=" + role +
                ", state=" + state +
                '}';
    }
}
