/*
 * Write-only view of a DnsCache, which the prefetchers use to store addresses under a network key
 * and host.
 */
package org.velreren.dns;

import java.net.InetAddress;
import java.util.List;

public interface DnsCacheWriter {
    void put(String key, String host, List<InetAddress> addresses);
}
