package org.velreren.b.dns.stats;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Receives events forwarded by DnsEventAdapter, each with the call URL. Protocol text comes from
 * HeaderUtils.protocolName. The two stack-failure methods get one IPv6 and one IPv4 address.
 */
public interface DnsEventHandler {
    void onConnectStart(String reqUrl, InetSocketAddress remoteInfo, Proxy proxyInfo);
    void onConnectSuccess(String reqUrl, InetSocketAddress remoteInfo, Proxy proxyInfo, String protocol);
    void onConnectFailed(String reqUrl, InetSocketAddress remoteInfo, Proxy proxyInfo,
                         String protocol, IOException ex);
    void onDualStackFailed(String reqUrl, Inet6Address address6,
                           Inet4Address address4, Exception ex);
    void onSingleStackFailed(String reqUrl, Inet6Address address6,
                             Inet4Address address4, Exception ex);
}
