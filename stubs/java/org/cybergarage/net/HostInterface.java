/*
 * Stand-in for org.cybergarage.net.HostInterface of the CyberLink UPnP library (no registry package).
 * The addresses the control point binds and announces come from the network interfaces, or from the
 * setting "upnp.host" (a system property naming one address, e.g. 127.0.0.1 in tests and the start).
 */
package org.cybergarage.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostInterface {
    public static final String HOST_SETTING = "upnp.host";

    private static List<String> addresses() {
        List<String> list = new ArrayList<>();
        String host = System.getProperty(HOST_SETTING);
        if (host != null && host.length() > 0) {
            list.add(host);
            return list;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) list.add(addr.getHostAddress());
                }
            }
        } catch (Exception ignored) {
        }
        if (list.isEmpty()) {
            list.add("127.0.0.1");
        }
        return list;
    }

    public static int getNHostAddresses() {
        return addresses().size();
    }

    public static String getHostAddress(int n) {
        List<String> list = addresses();
        return n < list.size() ? list.get(n) : "";
    }

    public static boolean isIPv6Address(String host) {
        try {
            return InetAddress.getByName(host) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }
}
