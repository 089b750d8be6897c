package org.velreren.net.callback;

import org.velreren.b.error.RequestException;

/**
 * Result callback: onSuccess receives the result, onError the failure.
 */
public interface Listener<T> {

    void onSuccess(T entity);

    void onError(RequestException error);
}
