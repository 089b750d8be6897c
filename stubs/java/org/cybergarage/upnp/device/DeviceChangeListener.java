/*
 * Stand-in for org.cybergarage.upnp.device.DeviceChangeListener of the CyberLink UPnP library.
 */
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device dev);

    void deviceRemoved(Device dev);

    void deviceUpdated(Device dev);
}
