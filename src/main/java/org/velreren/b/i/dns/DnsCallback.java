/*
 * Callback that receives a resolved address list and a detail string.
 */
package org.velreren.b.i.dns;

import java.net.InetAddress;
import java.util.List;

public interface DnsCallback {
    void onDnsResolved(List<InetAddress> address, String detail);
}
