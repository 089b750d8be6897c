/*
 * Adapts a network Response to the Listener callback. onResponse takes the single-valued header
 * map from the cache entry and passes it with the result to deliverWithHeaders, which by default
 * forwards only the result to the empty onSuccess.
 */
package org.velreren.net.callback;

import java.util.Map;

import org.velreren.network.Response;

public abstract class AbstractListener<T> implements Listener<T> {

    public void deliverWithHeaders(T result, Map<String, String> headers) {
        onSuccess(result);
    }

    @Override
    public void onSuccess(T result) {

    }

    public void onResponse(Response<T> response) {
        Map<String, String> headers = null;
        try {
            // Headers are null when the response has no cache entry. Any exception thrown from a
            // subclass callback is printed and swallowed, not propagated.
            headers = response.cacheEntry != null ? response.cacheEntry.headers : null;
            deliverWithHeaders(response.result, headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
