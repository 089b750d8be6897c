/*
 * Contract for receiving a failed request together with its RequestException.
 */
package org.velreren.net.callback;

import org.velreren.network.Request;
import org.velreren.b.error.RequestException;

public interface ErrorListener {

    public void onError(Request<?> request, RequestException error);
}
