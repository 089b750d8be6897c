package org.velreren.b.dns;

/**
 * DnsResolver implements this and returns null unless a subclass overrides it.
 */
public interface HostMapper {
    /**
     * Map target host to another one.
     * @param hostname Target host to map
     * @return Mapped final host, or null.
     */
    String mapHost(String hostname);
}
