/*
 * Base class for resolvers that return a host's addresses. Its host mapping always returns null,
 * so no host is mapped.
 */
package org.velreren.b.dns;

import java.net.InetAddress;
import java.util.List;

public abstract class DnsResolver implements HostMapper {

    public abstract List<InetAddress> lookup(String host);

    @Override
    public String mapHost(String host) {
        return null;
    }
}
