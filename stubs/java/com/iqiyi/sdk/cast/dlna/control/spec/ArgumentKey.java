/*
 * Stand-in for the DLNA cast SDK's argument names: the UPnP AVTransport/RenderingControl argument
 * names, spelled as the UPnP specification spells them.
 */
package com.iqiyi.sdk.cast.dlna.control.spec;

public enum ArgumentKey {
    InstanceID, CurrentURI, CurrentURIMetaData, Speed, Unit, Target, Channel, DesiredVolume,
    CurrentVolume, CurrentTransportState, AbsTime, RelTime, TrackDuration, MediaDuration
}
