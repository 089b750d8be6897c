package org.velreren.b.error;

import java.net.UnknownHostException;

/**
 * Exception thrown by network classes on host resolution failure.
 */
public class HostUnresolvedException extends UnknownHostException {

    /**
     * Extends UnknownHostException, so handlers for that type also catch this. ErrorClassifier
     * tags it 33.
     */
    public HostUnresolvedException() {
    }

    public HostUnresolvedException(String detailMessage) {
        super(detailMessage);
    }
}
