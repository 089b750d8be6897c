/*
 * Stand-in for the DLNA cast SDK's table of UPnP actions: service, action name, the argument names
 * it needs and the argument that carries its result.
 */
package com.iqiyi.sdk.cast.dlna.control.spec;

import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;

import java.util.Arrays;
import java.util.HashSet;

public enum UpnpActionSpec {
    PUSHURL(Services.AVT, "SetAVTransportURI", null, ArgumentKey.InstanceID, ArgumentKey.CurrentURI, ArgumentKey.CurrentURIMetaData),
    PLAY(Services.AVT, "Play", null, ArgumentKey.InstanceID, ArgumentKey.Speed),
    PAUSE(Services.AVT, "Pause", null, ArgumentKey.InstanceID),
    STOP(Services.AVT, "Stop", null, ArgumentKey.InstanceID),
    SEEK(Services.AVT, "Seek", null, ArgumentKey.InstanceID, ArgumentKey.Unit, ArgumentKey.Target),
    GETTRANSPORTSTATE(Services.AVT, "GetTransportInfo", ArgumentKey.CurrentTransportState, ArgumentKey.InstanceID),
    GETPOSITIONABS(Services.AVT, "GetPositionInfo", ArgumentKey.AbsTime, ArgumentKey.InstanceID),
    GETPOSITIONREL(Services.AVT, "GetPositionInfo", ArgumentKey.RelTime, ArgumentKey.InstanceID),
    GETTRACKDURATION(Services.AVT, "GetPositionInfo", ArgumentKey.TrackDuration, ArgumentKey.InstanceID),
    GETMEDIADURATION(Services.AVT, "GetMediaInfo", ArgumentKey.MediaDuration, ArgumentKey.InstanceID),
    GETMEDIAINFO(Services.AVT, "GetMediaInfo", ArgumentKey.CurrentURI, ArgumentKey.InstanceID),
    SETVOLUME(Services.RC, "SetVolume", null, ArgumentKey.InstanceID, ArgumentKey.Channel, ArgumentKey.DesiredVolume),
    GETVOLUME(Services.RC, "GetVolume", ArgumentKey.CurrentVolume, ArgumentKey.InstanceID, ArgumentKey.Channel);

    private static final class Services {
        static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
        static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    }

    private final String serviceTag;
    private final String actionName;
    private final ArgumentKey resultArgument;
    private final HashSet<ArgumentKey> argumentNames;

    UpnpActionSpec(String serviceTag, String actionName, ArgumentKey resultArgument, ArgumentKey... arguments) {
        this.serviceTag = serviceTag;
        this.actionName = actionName;
        this.resultArgument = resultArgument;
        this.argumentNames = new HashSet<>(Arrays.asList(arguments));
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public String getActionName() {
        return actionName;
    }

    public HashSet<ArgumentKey> getArgumentNames() {
        return argumentNames;
    }

    public ArgumentKey getResultArgument() {
        return resultArgument;
    }

    /** A successful result carrying the value the device returned (500004 when it returned none). */
    public static ActionResult toResult(UpnpActionSpec action, String value) {
        if (value == null) {
            return new ActionResult(500004, action.getActionName() + " returned no " + action.getResultArgument());
        }
        return new ActionResult(0, value);
    }
}
