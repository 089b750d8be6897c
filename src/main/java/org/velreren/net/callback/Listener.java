package org.velreren.net.callback;

import org.velreren.b.error.RequestException;

/**
 * Result callback; here onResponse receives the failure, not a Response.
 */
public interface Listener<T> {

    void onSuccess(T entity);

    void onResponse(RequestException error);
}
