/*
 * Chooses the addresses for a host name on behalf of an OkHttp client: a host mapper, if set, is
 * asked first, and only when it gives nothing does the lookup go to a fallback resolver. A
 * DnsCallback, if set, hears about fallback results only. Every instance equals every other and
 * all share one hash code, so clients that differ only in their HybridDns instance compare their
 * Dns as equal.
 */
package org.velreren.b.i.request;

import android.text.TextUtils;

import okhttp3.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.velreren.dns.SystemDnsResolver;
import org.velreren.b.dns.DnsResolver;
import org.velreren.b.dns.HostMapper;
import org.velreren.b.i.dns.DnsCallback;

public class HybridDns implements Dns {

    /**
     * shared by all instances so that they all have the same hash code
     */
    private static Object lock = new Object();

    private Dns fallbackDns = null;

    private HostMapper hostMapper;
    private DnsCallback dnsListener;

    public HybridDns(Dns fallback) {
        // A null fallback becomes a SystemDnsResolver, so lookup always has a resolver to fall
        // back on.
        fallbackDns = fallback;
        if (fallbackDns == null) {
            fallbackDns = new SystemDnsResolver();
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostMapper != null) {
            // A mapper that is also a DnsResolver is asked for a full list; a null or empty list
            // goes to the fallback, and mapHost is not tried for it.
            if(hostMapper instanceof DnsResolver) {
                List<InetAddress> inetAddresses = ((DnsResolver) hostMapper).lookup(hostname);
                if(inetAddresses != null && !inetAddresses.isEmpty()) {
                    return inetAddresses;
                }
            } else {
                String ip = hostMapper.mapHost(hostname);
                if (!TextUtils.isEmpty(ip)) {
                    List<InetAddress> inetAddresses = new ArrayList<>();
                    // mapHost gives one string, which is returned as a one-element list; a string
                    // that cannot be resolved throws UnknownHostException to the caller.
                    inetAddresses.add(InetAddress.getByName(ip));
                    return inetAddresses;
                }
            }
        }
        List<InetAddress> inetAddresses = fallbackDns.lookup(hostname);
        if (dnsListener != null) {
            dnsListener.onDnsResolved(inetAddresses, hostname);
        }
        return inetAddresses;
    }

    public void setHostMapper(HostMapper hostMapper) {
        this.hostMapper = hostMapper;
    }

    @Override
    public int hashCode() {
        return lock.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HybridDns) {
            return true;
        }
        return false;
    }
    public void setDnsListener(DnsCallback listener) {
        this.dnsListener = listener;
    }
}
