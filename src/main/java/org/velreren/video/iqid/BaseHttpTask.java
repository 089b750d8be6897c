/*
 * Base for HTTP transports: subclasses run a Request in execute and pass the Response through
 * deliverResult, which notifies an optional Callback2.
 */
package org.velreren.video.iqid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class BaseHttpTask {

    public interface Callback2<T> {
        void onSuccess(T result);

        void onFailure(Throwable error);
    }

    protected abstract Response<?> execute(Request<?> request, Callback2<?> callback);

    /**
     * A non-null error goes to onFailure, otherwise data goes to onSuccess; without a callback the
     * response is just returned.
     */
    protected Response deliverResult(Response response, Callback2 callback) {
        if (callback == null) {
            return response;
        }
        if (response.error != null) {
            callback.onFailure(response.error);
        } else {
            callback.onSuccess(response.data);
        }
        return response;
    }

    /**
     * Reads 4096-char chunks in the platform default charset and leaves closing the stream to the
     * caller.
     */
    protected String readStream(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        char[] buffers = new char[1024 * 4];
        int len;
        while ((len = reader.read(buffers)) != -1) {
            sb.append(buffers, 0, len);
        }
        return sb.toString();
    }
}
