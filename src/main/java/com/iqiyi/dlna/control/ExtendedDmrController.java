/*
 * Controller for devices that pass the extended DMR check. It keeps the base function set but
 * replaces two behaviours. Seek is sent once with the primary arguments and no retry. Media
 * duration is queried directly through the GETMEDIADURATION action instead of track duration
 * first.
 */
package com.iqiyi.dlna.control;

import org.cybergarage.upnp.Device;

import com.iqiyi.sdk.cast.dlna.control.action.ActionRequest;
import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;
import com.iqiyi.sdk.cast.dlna.control.spec.DmrFunction;
import com.iqiyi.sdk.cast.dlna.control.spec.UpnpActionSpec;

public class ExtendedDmrController extends StdDmrController {

    protected ExtendedDmrController(Device device) {
        super(device);
    }

    @Override
    protected boolean isDeviceSupported(Device device) {
        // Called from the base constructor, so this test decides whether the device is kept or
        // stored as null.
        return DmrUtils.isExtendedDmrDevice(device);
    }

    @Override
    protected void resetSupportedFunctions(Device device) {
        // Currently keeps the base behaviour, which marks every DmrFunction as supported.
        super.resetSupportedFunctions(device);
    }

    @Override
    public ActionResult seek(String alignedTime) {
        if(!isSupported(DmrFunction.SEEK)) {
            return DmrUtils.unsupportedResult(DmrFunction.SEEK);
        }
        if(!DmrUtils.isPositionString(alignedTime)) {
            return DmrUtils.invalidArgument(alignedTime + " is not Position String.");
        }
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.SEEK, DmrUtils.buildSeekArguments(alignedTime));
        return ActionInvoker.invoke(device, actionData);
    }

    @Override
    public ActionResult getMediaDuration() {
        if(!isSupported(DmrFunction.GETMEDIADURATION)) {
            return DmrUtils.unsupportedResult(DmrFunction.GETMEDIADURATION);
        }
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.GETMEDIADURATION, DmrUtils.buildInstanceArguments());
        return ActionInvoker.invoke(device, actionData);
    }
}
