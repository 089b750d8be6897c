/*
 * Picks the controller class for a device. Extended devices are tested first, then known
 * manufacturers, then plain standard devices. Null is returned when none of these match.
 */
package com.iqiyi.dlna.control;

import org.cybergarage.upnp.Device;

public class DmrControllerFactory {
    public static StdDmrController create(Device device) {
        // The order matters: a device that passes the extended check never gets the compatible or
        // standard controller, even if its manufacturer is on the compatible list.
        if(DmrUtils.isExtendedDmrDevice(device)) {
            return new ExtendedDmrController(device);
        } else if(DmrUtils.isCompatibleManufacturer(device.getManufacture())) {
            // Chosen on manufacturer alone. The constructor still runs isDeviceSupported and keeps
            // the device only if it is a standard DMR.
            return new CompatibleDmrController(device);
        } else if (DmrUtils.isStdDmrDevice(device)) {
            return new StdDmrController(device);
        } else {
            return null;
        }
    }
}
