/*
 * Chooses a host name for a request from its RequestInfo.
 */
package org.velreren.b.dns;

import org.velreren.b.i.request.RequestInfo;

public interface HostProvider {
    String provideHost(RequestInfo info);
}
