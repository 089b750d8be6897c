package org.velreren.video.module.v2.exception;

/**
 * A failure inside the module framework, wrapped for the APM report.
 */
public class BizException extends RuntimeException {

    public BizException(Throwable cause) {
        super(cause);
    }

    public BizException(String message) {
        super(message);
    }
}
