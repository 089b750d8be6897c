/*
 * Stand-in for the SSDP receive task of the modified CyberLink UPnP library: the app only uses its
 * log tag. Discovery in the stand-in control point reads renderer addresses from a setting instead of
 * SSDP multicast.
 */
package org.cybergarage.upnp.ssdp;

public class SSDPPacketReceiveTask {
    public static final String TAG = "SSDPPacketReceiveTask";
}
