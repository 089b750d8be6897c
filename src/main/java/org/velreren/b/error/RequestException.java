/*
 * Checked exception for a failed request that may carry the HttpResponse received. Constructors
 * without a response leave it null, and the public field and getResponse return the same value.
 */
package org.velreren.b.error;

import org.velreren.network.response.HttpResponse;

public class RequestException extends Exception {
    /**
     * Final, so the constructor chosen fixes it for the life of the exception.
     */
    public final HttpResponse response;
    private long elapsedTime;

    public RequestException() {
        response = null;
    }

    public RequestException(HttpResponse response) {
        this.response = response;
    }

    public RequestException(HttpResponse response, String s) {
        super(s);
        this.response = response;
    }

    public RequestException(String s) {
        super(s);
        response = null;
    }

    public RequestException(String s, Throwable e) {
        super(s, e);
        response = null;
    }

    public RequestException(Throwable e) {
        super(e);
        response = null;
    }

    public RequestException(HttpResponse response, Throwable e) {
        super(e);
        this.response = response;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public HttpResponse getResponse() {
        return response;
    }
}
