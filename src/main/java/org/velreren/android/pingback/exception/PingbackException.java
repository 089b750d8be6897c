/*
 * Unchecked exception for pingback errors. Its constructors take a message, a wrapped cause, or
 * both, and pass them straight to RuntimeException.
 */
package org.velreren.android.pingback.exception;

/**
 * 异常基类
 */
public class PingbackException extends RuntimeException {

    public PingbackException(String message) {
        super(message);
    }

    public PingbackException(Exception e) {
        super(e);
    }

    public PingbackException(String message, Exception e) {
        super(message, e);
    }
}
