package com.huawei.hms.nearby;

import android.os.RemoteException;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;

/**
 * An exception due to an error status returned from a remote service.
 */
public class RemoteStatusException extends RemoteException {
    public final Status status;

    /**
     * Constructor for RemoteStatusException.
     *
     * @param status Status.
     */
    public RemoteStatusException(Status status) {
        // Message is "code: text". For example, status code 5 with a null message gives "5: ".
        super(String
            .valueOf(status.getStatusCode()) + ": " + (status.getStatusMessage() != null ? status
            .getStatusMessage() : ""));
        this.status = status;
    }

    /**
     * Creates an ApiException for the status held.
     *
     * @return ApiException instance.
     */
    public ApiException toApiException() {
        // Each call builds a new ApiException around the same Status.
        return new ApiException(this.status);
    }
}
