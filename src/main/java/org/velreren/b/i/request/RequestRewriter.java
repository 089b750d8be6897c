package org.velreren.b.i.request;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.velreren.network.DebugLog;
import org.velreren.network.Request;

import java.util.Map;

/**
 * Rebuilds a request after the host provider has seen its RequestInfo.
 */
class RequestRewriter {
    static okhttp3.Request generateNewRequest(okhttp3.Request oldRequest, Request httpRequest) {
        // Timing is taken only with debug logging on. Otherwise startTime stays 0 and is never
        // read.
        long startTime = DebugLog.enabled ? System.currentTimeMillis() : 0;
        RequestInfo requestInfo = new RequestInfo(oldRequest, httpRequest);
        String newUrl = httpRequest.getHostProvider().provideHost(requestInfo);
        // build a new builder on old request
        okhttp3.Request.Builder builder = oldRequest.newBuilder();
        int contentLength = -1;
        Map<String, String> newQueryParams = requestInfo.getQueryParams();
        // Query params go onto the original URL when the host provider returned the same URL,
        // compared case-insensitively. Otherwise they go onto the returned URL.
        if (newQueryParams != null && newQueryParams.size() > 0) {
            HttpUrl.Builder newHttpBuilder;
            if (newUrl.equalsIgnoreCase(requestInfo.getUrl())) {
                newHttpBuilder = oldRequest.url().newBuilder();
            } else {
                newHttpBuilder = HttpUrl.get(newUrl).newBuilder();
            }
            for (String key : newQueryParams.keySet()) {
                newHttpBuilder.setQueryParameter(key, newQueryParams.get(key));
            }
            builder.url(newHttpBuilder.build());
        } else if (!newUrl.equalsIgnoreCase(requestInfo.getUrl())) {
            builder.url(newUrl);
        }
        // The body is re-encoded only for POST requests with non-empty form params. On duplicate
        // keys the host provider's form value wins over the existing body value. The form map is
        // filled in place.
        if (oldRequest.method().equals("POST")) {
            Map<String, String> formParams = requestInfo.getFormParams();
            if (formParams != null && formParams.size() > 0) {
                Map<String, String> bodyParams = requestInfo.getBodyParams();
                for (String key : bodyParams.keySet()) {
                    if (!formParams.containsKey(key)) {
                        formParams.put(key, bodyParams.get(key));
                    }
                }
                byte[] bodyContent =  httpRequest.encodeParams(formParams, httpRequest.getBodyCharset());
                contentLength = bodyContent.length;
                builder.post(RequestBody.create(MediaType.parse(httpRequest.getBodyType()), bodyContent));
            }
        }
        // Interceptor headers are applied before Content-length, so the computed length is added
        // last.
        Map<String, String> newHeaders = requestInfo.getHeaders();
        if (newHeaders != null && newHeaders.size() > 0) {
            for (String name : newHeaders.keySet()) {
                builder.header(name, newHeaders.get(name));
            }
        }
        // contentLength stays -1 when no body was re-encoded, and then no length header is added
        // here.
        if (contentLength >= 0) {
            builder.header("Content-length", String.valueOf(contentLength));
        }
        okhttp3.Request newRequest = builder.build();
        if (DebugLog.enabled) {
            DebugLog.debug(
                    "generateNewRequest cost time: " + (System.currentTimeMillis() - startTime));
        }
        return newRequest;
    }
}
