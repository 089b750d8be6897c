package org.velreren.dns;

import e.p;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Adds no caching, timeout or fallback; every call goes straight to p.a_.
 */
public class SystemDnsResolver implements p {
    @Override
    public List<InetAddress> a(String hostname) throws UnknownHostException {
        return p.a_.a(hostname);
    }
}
