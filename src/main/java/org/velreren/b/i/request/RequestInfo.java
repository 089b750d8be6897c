/*
 * Snapshot of an outgoing request passed to a host provider. The constructor captures the OkHttp
 * request's URL, parsed Uri and method, and the class exposes three mutable maps the provider can
 * fill. RequestRewriter reads those maps after the provider returns, to add headers, query
 * parameters and form fields to a rebuilt request. Body parameters come from the library's own
 * Request and are built lazily on first access.
 */
package org.velreren.b.i.request;

import android.net.Uri;


import org.velreren.network.Request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only view of one request handed to the host provider. URL, parsed URI and method are
 * captured once when the object is built.
 */
public class RequestInfo {
    private String url;
    private String method;
    private Uri uri;
    /**
     * Returned directly by getHeaders, so entries the provider puts here are the ones
     * RequestRewriter applies; the same holds for queryParams and formParams.
     */
    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> queryParams = new HashMap<>();
    private Map<String, String> formParams = new HashMap<>();
    private Map<String, String> cachedQuery;
    private Map<String, String> cachedForm;
    private Map<String, String> cachedBody;

    private okhttp3.Request request;
    private Request httpRequest;

    RequestInfo(okhttp3.Request request, Request httpRequest) {
        bind(request, httpRequest);
    }

    /**
     * Clears the lazily built maps so that none carry over from a previously bound request.
     */
    private void bind(okhttp3.Request request, Request httpRequest) {
        this.request = request;
        this.httpRequest = httpRequest;
        this.url = request.url().toString();
        this.uri = Uri.parse(url);
        this.method = request.method();
        cachedQuery = null;
        cachedForm = null;
        cachedBody = null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Built once from the POST params and then cached. Callers get a read-only view, so put or
     * remove on it throws UnsupportedOperationException.
     */
    public Map<String, String> getBodyParams() {
        if (cachedBody == null) {
            cachedBody = buildBodyParams(httpRequest);
        }
        return Collections.unmodifiableMap(cachedBody);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public Map<String, String> getFormParams() {
        return formParams;
    }

    /**
     * Never returns null. Non-POST requests, or POST requests with no params, give an empty
     * map.
     */
    private Map<String, String> buildBodyParams(Request httpRequest) {
        Map<String, String> bodyParams = new HashMap<>();

        if (httpRequest.getMethod().equals(Request.Method.POST) && httpRequest.getParams() != null) {
            bodyParams.putAll(httpRequest.getParams());
        }

        return bodyParams;
    }
}
