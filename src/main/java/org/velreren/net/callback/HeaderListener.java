/*
 * Gives subclasses the multi-valued header map along with the result: onResponse calls the
 * abstract two-argument onSuccess, and the one-argument form does nothing.
 */
package org.velreren.net.callback;

import java.util.List;
import java.util.Map;

import org.velreren.network.Response;

public abstract class HeaderListener<T> implements Listener<T> {

    @Override
    public void onSuccess(T entity) {
    }

    public abstract void onSuccess(T result, Map<String, List<String>> headers);

    public void onResponse(Response<T> response) {
        Map<String, List<String>> headers = null;
        try {
            // multiHeaders comes from the cache entry only when there is one; otherwise null is
            // passed. Callback exceptions are printed rather than rethrown.
            headers = response.cacheEntry != null ? response.cacheEntry.multiHeaders : null;
            onSuccess(response.result, headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
