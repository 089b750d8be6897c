/*
 * Receives the outcome of a prefetch for each host, on the pool thread that ran it.
 */
package org.velreren.dns;

import java.net.InetAddress;
import java.util.List;

public interface DnsCallback {
    public void onSuccess(String host, List<InetAddress> addresses);
    public void onFailure(String host);
}
