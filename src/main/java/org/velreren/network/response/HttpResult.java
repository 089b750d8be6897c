/*
 * Mutable holder that the HTTP code fills in steps for one attempt: the status at construction,
 * then the body, the multi-value headers and the request it answered.
 */
package org.velreren.network.response;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * What the HTTP stack hands back for one attempt: status, headers and the unread body.
 */
public class HttpResult {
    public int statusCode;
    public String statusMessage;
    public Map<String, String> headers = Collections.emptyMap();
    public Map<String, List<String>> responseHeaders = Collections.emptyMap();
    public InputStream stream;
    /**
     * Stays -1 until setBody copies the body's length, and OkHttp also reports -1 when that length
     * is unknown.
     */
    public long contentLength = -1;
    public String contentType;
    public String etag;
    public int headerCount;
    public String requestUrl;
    private Request request;

    public HttpResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setBody(ResponseBody body) {
        if (body == null) {
            return;
        }
        // The stream is handed on unread. OkHttp bodies must be read to the end or closed to free
        // the connection.
        stream = body.byteStream();
        contentLength = body.contentLength();
        MediaType type = body.contentType();
        contentType = type == null ? null : type.toString();
    }

    public void setResponseHeaders(Map<String, List<String>> multiHeaders) {
        responseHeaders = multiHeaders;
        for (Map.Entry<String, List<String>> entry : multiHeaders.entrySet()) {
            // Matched in any case, taking the first value; when several keys match, the last one
            // iterated wins. multiHeaders must not be null.
            if ("ETag".equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                etag = entry.getValue().get(0);
            }
        }
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
