package org.velreren.b.error;

import java.net.UnknownHostException;

/**
 * Exception thrown by network classes on host blocking.
 */
public class HostBlockedException extends UnknownHostException {

    /**
     * Extends UnknownHostException, so handlers for that type also catch this. ErrorClassifier
     * tags it 32.
     */
    public HostBlockedException() {
    }

    public HostBlockedException(String detailMessage) {
        super(detailMessage);
    }
}
