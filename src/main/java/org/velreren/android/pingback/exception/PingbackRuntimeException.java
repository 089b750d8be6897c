/*
 * Unchecked exception for pingback failures, built from either a message or a wrapped cause.
 */
package org.velreren.android.pingback.exception;

public class PingbackRuntimeException extends RuntimeException {

    public PingbackRuntimeException(String msg) {
        super(msg);
    }

    public PingbackRuntimeException(Exception cause) {
        super(cause);
    }
}
