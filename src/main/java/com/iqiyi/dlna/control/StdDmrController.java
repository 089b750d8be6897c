/*
 * Standard controller that maps each DMR function to one or more UPnP actions on a single device.
 * Each public method first checks supportedFunctions, then validates its input, builds an
 * ActionRequest from a spec plus arguments made by DmrUtils, and hands it to ActionInvoker. Some
 * queries retry with a second action or second argument set when the first answer fails or reads
 * "00:00:00". The constructor sets the device and the function set through overridable hooks,
 * which subclasses replace to change device acceptance and behaviour.
 */
package com.iqiyi.dlna.control;

import java.util.Collections;
import java.util.HashSet;

import org.cybergarage.upnp.Device;
import org.cybergarage.util.Debug;

import com.iqiyi.sdk.cast.dlna.media.MediaType;
import com.iqiyi.sdk.cast.dlna.control.action.ActionRequest;
import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;
import com.iqiyi.sdk.cast.dlna.control.spec.DmrFunction;
import com.iqiyi.sdk.cast.dlna.control.spec.UpnpActionSpec;

public class StdDmrController {
    private static final String TAG = "d";

    /**
     * Functions this controller will attempt. An empty or null set is treated as "all supported"
     * by isSupported.
     */
    protected HashSet<DmrFunction> supportedFunctions = new HashSet<DmrFunction>();
    /**
     * Null when the constructor rejected the device. Calls still go through and ActionInvoker
     * answers them with code 200000.
     */
    protected Device device;

    /**
     * Both hooks are virtual, so a subclass's overrides run here during construction. For a
     * rejected device supportedFunctions stays empty, isSupported then allows every function, and
     * each call fails later in ActionInvoker.
     */
    protected StdDmrController(Device device) {
        if(this.isDeviceSupported(device)) {
            this.device = device;
            this.resetSupportedFunctions(device);
        } else {
            this.device = null;
        }
        //用于设置被支持的功能
    }

    protected void resetSupportedFunctions(Device device) {
        // Builds a fresh set holding every DmrFunction value.
        supportedFunctions = new HashSet<DmrFunction>();
        Collections.addAll(supportedFunctions, DmrFunction.values());
    }

    /**
     * Null is never supported. Otherwise, membership in the set decides, unless the set is empty.
     */
    public boolean isSupported(DmrFunction functionName) {
        if(functionName == null) {
            return false;
        }
        if(supportedFunctions == null || supportedFunctions.isEmpty()) {
            return true;
        }
        return supportedFunctions.contains(functionName);
        //用于检测是否已经支持该功能
    }

    protected boolean isDeviceSupported(Device device) {
        return DmrUtils.isStdDmrDevice(device);
    }

    /**
     * Pushes the URL and, only on success, sends play and returns play's result; a failed push
     * result is returned as is. pushUrl is virtual, so the compatible controller's
     * stop-before-push also runs here.
     */
    public ActionResult playMedia(String url, String title, MediaType mediaType) {
        if(!isSupported(DmrFunction.PLAYMEDIA)) {
            return DmrUtils.unsupportedResult(DmrFunction.PLAYMEDIA);
        }
        ActionResult pushResult = pushUrl(url, title, mediaType);
        if(pushResult != null && pushResult.isSuccess()) {
            return play();
        }
        return pushResult;
    }

    public ActionResult pushUrl(String url, String title, MediaType mediaType) {
        Debug.i(TAG, "standDmr push url");
        if(!isSupported(DmrFunction.PUSHURL)) {
            return DmrUtils.unsupportedResult(DmrFunction.PUSHURL);
        }
        if(DmrUtils.isEmpty(url)) {
            return DmrUtils.invalidArgument("Path is Empty.");
        }
        // Missing media type defaults to VIDEO and a null title to "", so only an empty URL is
        // rejected.
        if(mediaType == null) {
            Debug.w("standDmr push url, MediaType is null!");
            mediaType = MediaType.VIDEO;
        }
        if(title == null) {
            Debug.w("standDmr push url, Title is null!");
            title = "";
        }
        // The manufacturer string goes into the push arguments and stays "" when no device is
        // held.
        String manufacturer = "";
        if(device != null) {
            manufacturer = device.getManufacture();
        }

        ActionRequest actionData = new ActionRequest(UpnpActionSpec.PUSHURL, DmrUtils.buildPushUrlArguments(url, title, mediaType, manufacturer));
        return ActionInvoker.invoke(device, actionData);
    }

    public ActionResult play() {
        if(!isSupported(DmrFunction.PLAY)) {
            return DmrUtils.unsupportedResult(DmrFunction.PLAY);
        }
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.PLAY, DmrUtils.buildPlayArguments());
        return ActionInvoker.invoke(device, actionData);
    }

    public ActionResult pause() {
        if(!isSupported(DmrFunction.PAUSE)) {
            return DmrUtils.unsupportedResult(DmrFunction.PAUSE);
        }
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.PAUSE, DmrUtils.buildInstanceArguments());
        return ActionInvoker.invoke(device, actionData);
    }

    public ActionResult stop() {
        if(!isSupported(DmrFunction.STOP)) {
            return DmrUtils.unsupportedResult(DmrFunction.STOP);
        }
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.STOP, DmrUtils.buildInstanceArguments());
        return ActionInvoker.invoke(device, actionData);
    }

    public ActionResult getTransportState() {
        if(!isSupported(DmrFunction.GETTRANSPORTSTATE)) {
            return DmrUtils.unsupportedResult(DmrFunction.GETTRANSPORTSTATE);
        }
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.GETTRANSPORTSTATE, DmrUtils.buildInstanceArguments());
        return ActionInvoker.invoke(device, actionData);
    }

    public ActionResult getPosition() {
        if(!isSupported(DmrFunction.GETPOSITION)) {
            return DmrUtils.unsupportedResult(DmrFunction.GETPOSITION);
        }

        // Try the absolute position first, fall back to the relative one.
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.GETPOSITIONABS, DmrUtils.buildInstanceArguments());
        ActionResult result =  ActionInvoker.invoke(device, actionData);
        if(result != null && result.isSuccess()) {
            if("00:00:00".equals(result.getValue())) {
                ActionRequest fallbackAction = new ActionRequest(UpnpActionSpec.GETPOSITIONREL, DmrUtils.buildInstanceArguments());
                return ActionInvoker.invoke(device, fallbackAction);
            }
        } else {
            ActionRequest fallbackAction = new ActionRequest(UpnpActionSpec.GETPOSITIONREL, DmrUtils.buildInstanceArguments());
            result = ActionInvoker.invoke(device, fallbackAction);
        }
        return result;
    }

    public ActionResult getMediaDuration() {
        if(!isSupported(DmrFunction.GETMEDIADURATION)) {
            return DmrUtils.unsupportedResult(DmrFunction.GETMEDIADURATION);
        }

        // Same pattern as getPosition: track duration first, then the GETMEDIADURATION action when
        // the first answer fails or reads "00:00:00".
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.GETTRACKDURATION, DmrUtils.buildInstanceArguments());
        ActionResult result = ActionInvoker.invoke(device, actionData);
        if(result != null && result.isSuccess()) {
            if("00:00:00".equals(result.getValue())) {
                ActionRequest fallbackAction = new ActionRequest(UpnpActionSpec.GETMEDIADURATION, DmrUtils.buildInstanceArguments());
                return ActionInvoker.invoke(device, fallbackAction);
            }
        } else {
            ActionRequest fallbackAction = new ActionRequest(UpnpActionSpec.GETMEDIADURATION, DmrUtils.buildInstanceArguments());
            result = ActionInvoker.invoke(device, fallbackAction);
        }
        return result;
    }

    public ActionResult getMediaUri() {
        if(!isSupported(DmrFunction.GETMEDIAURI)) {
            return DmrUtils.unsupportedResult(DmrFunction.GETMEDIAURI);
        }
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.GETMEDIAINFO, DmrUtils.buildInstanceArguments());
        return ActionInvoker.invoke(device, actionData);
    }

    public ActionResult seek(String alignedTime) {
        if(!isSupported(DmrFunction.SEEK)) {
            return DmrUtils.unsupportedResult(DmrFunction.SEEK);
        }
        if(!DmrUtils.isPositionString(alignedTime)) {
            return DmrUtils.invalidArgument(alignedTime + " is not Position String.");
        }
        // Retry with the alternative seek arguments if the first attempt fails.
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.SEEK, DmrUtils.buildSeekArguments(alignedTime));
        ActionResult result = ActionInvoker.invoke(device, actionData);
        if(result == null || !result.isSuccess()) {
            ActionRequest fallbackAction = new ActionRequest(UpnpActionSpec.SEEK, DmrUtils.buildFallbackSeekArguments(alignedTime));
            result = ActionInvoker.invoke(device, fallbackAction);
        }
        return  result;
    }

    public ActionResult setVolume(int newVolume) {
        if(!isSupported(DmrFunction.SETVOLUME)) {
            return DmrUtils.unsupportedResult(DmrFunction.SETVOLUME);
        }
        // The range is inclusive: 0 and 100 pass, while -1 or 101 return an invalid-argument
        // result without contacting the device.
        if(newVolume < 0 || newVolume > 100) {
            return DmrUtils.invalidArgument("Out of Volume Range:" + newVolume);
        }
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.SETVOLUME, DmrUtils.buildVolumeArguments(newVolume));
        return ActionInvoker.invoke(device, actionData);
    }

    public ActionResult getVolume() {
        if(!isSupported(DmrFunction.GETVOLUME)) {
            return DmrUtils.unsupportedResult(DmrFunction.GETVOLUME);
        }
        // Uses its own argument builder, unlike the instance-only arguments of the transport
        // queries.
        ActionRequest actionData = new ActionRequest(UpnpActionSpec.GETVOLUME, DmrUtils.buildGetVolumeArguments());
        return ActionInvoker.invoke(device, actionData);
    }
}
