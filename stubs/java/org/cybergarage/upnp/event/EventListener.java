/*
 * Stand-in for org.cybergarage.upnp.event.EventListener of the CyberLink UPnP library.
 */
package org.cybergarage.upnp.event;

public interface EventListener {
    void eventNotifyReceived(String uuid, long seq, String varName, String value);
}
