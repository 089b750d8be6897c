/*
 * Both methods post to a Handler on the request's own looper, so delivery, tracking and finish all
 * run on that thread, whichever worker produced the result.
 */
package org.velreren.net.client;

import android.os.Handler;

import org.velreren.b.error.RequestException;
import org.velreren.network.Request;
import org.velreren.network.Response;

/**
 * Hands results and errors to the request on the thread of the looper it was built on.
 */
public class ResultCallback2 {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onResult(final Request request, final Response response) {
        new Handler(request.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked on the delivery thread, so a request canceled after the
                // worker posted gets only finish, with no delivery.
                if (request.isCanceled()) {
                    request.finish("canceled-at-delivery");
                    return;
                }
                // A null response counts as a success and reaches deliverResponse as null.
                if (response != null && !response.isSuccess()) {
                    request.deliverError(response.error);
                } else {
                    request.deliverResponse(response);
                }
                // An intermediate (cached) answer keeps the request open for the network one.
                if (response != null && response.intermediate) {
                    request.addMarker("intermediate-response");
                } else {
                    // Only a final answer is recorded and finished, and the tracker is updated
                    // before finish.
                    request.getTracker().recordResponse();
                    request.finish("done");
                }
            }
        });
    }

    @SuppressWarnings("rawtypes")
    public void onError(final Request request, final RequestException error) {
        new Handler(request.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.getTracker().recordError(error);
                request.deliverError(error);
                request.finish("error");
            }
        });
    }
}
