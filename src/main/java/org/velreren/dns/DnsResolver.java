package org.velreren.dns;

import java.net.InetAddress;
import java.util.List;

/**
 * DnsManager's implementation answers from cache only and returns null otherwise.
 */
public interface DnsResolver {
    public List<InetAddress> resolve(String host);
}
