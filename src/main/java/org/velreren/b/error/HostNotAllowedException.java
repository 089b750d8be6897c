package org.velreren.b.error;

import java.net.UnknownHostException;

/**
 * Exception thrown by network classes on host allowance failure.
 */
public class HostNotAllowedException extends UnknownHostException {

    /**
     * Extends UnknownHostException, so handlers for that type also catch this. ErrorClassifier
     * tags it 31.
     */
    public HostNotAllowedException() {
    }

    public HostNotAllowedException(String detailMessage) {
        super(detailMessage);
    }
}
