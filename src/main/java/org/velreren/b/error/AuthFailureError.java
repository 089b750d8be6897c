/*
 * Builds a RequestException whose message ends with the response status code, or with nothing when
 * the response is null.
 */
package org.velreren.b.error;

import org.velreren.network.response.HttpResponse;

/**
 * The server refused the credentials (401 or 403).
 */
public class AuthFailureError extends RequestException {

    public AuthFailureError(HttpResponse response) {
        super(response, "Auth failure " + (response == null ? "" : response.statusCode));
    }
}
