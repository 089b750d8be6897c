/*
 * Holds one answer, built in one of five ways: bytes, text or a stream from the network, or a
 * stream or bytes from the cache. Every public constructor goes through the private one. It turns
 * missing header maps into empty ones and takes the ETag, Content-Type and Last-Modified values
 * from the headers when they are not given. isSuccess then judges the status alone.
 */
package org.velreren.network.response;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Raw answer of one request: the status, the headers and the body as bytes, as text or as an
 * unread stream, with the time the network took.
 */
public class HttpResponse {
    public final int statusCode;
    public final byte[] bytes;
    public final String text;
    public final InputStream inputStream;
    public final Map<String, String> headers;
    public final Map<String, List<String>> responseHeaders;
    public final boolean notModified;
    public final long networkTimeMs;
    public final long contentLength;
    public final String etag;
    public final String contentType;
    public final String reasonPhrase;
    public final String lastModified;
    /**
     * Stays -1 unless it is set after construction.
     */
    public long cacheTimestamp = -1;
    public String cacheKey = null;

    private HttpResponse(int statusCode, byte[] bytes, String text, InputStream stream, Map<String, String> headers,
                         boolean notModified, long networkTimeMs, long contentLength, String etag, String contentType,
                         Map<String, List<String>> responseHeaders, String reasonPhrase) {
        this.statusCode = statusCode;
        this.bytes = bytes;
        this.text = text;
        this.inputStream = stream;
        // A null map becomes an empty one, so the header lookups below cannot throw.
        this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
        this.contentLength = contentLength;
        // The lookup follows the map's own key matching: exact case for a plain map, any case for
        // a case-insensitive map such as the TreeMap DiskCache builds.
        this.etag = etag != null ? etag : this.headers.get("ETag");
        this.contentType = contentType != null ? contentType : this.headers.get("Content-Type");
        this.responseHeaders = responseHeaders == null ? Collections.<String, List<String>>emptyMap() : responseHeaders;
        this.reasonPhrase = reasonPhrase;
        // Always read from the headers, since no constructor takes it; null when the header is
        // absent.
        this.lastModified = this.headers.get("Last-Modified");
    }

    /** A body read as bytes. */
    public HttpResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified, long networkTimeMs,
                        String etag, String contentType, Map<String, List<String>> responseHeaders, String reasonPhrase) {
        // The length comes from the array, or 0 when there is no body.
        this(statusCode, data, null, null, headers, notModified, networkTimeMs, data == null ? 0 : data.length, etag,
                contentType, responseHeaders, reasonPhrase);
    }

    /** A body handed over unread. */
    public HttpResponse(int statusCode, InputStream stream, Map<String, String> headers, boolean notModified,
                        long networkTimeMs, long contentLength, Map<String, List<String>> responseHeaders, String reasonPhrase) {
        // No etag or content type is passed, so both come from the headers.
        this(statusCode, null, null, stream, headers, notModified, networkTimeMs, contentLength, null, null,
                responseHeaders, reasonPhrase);
    }

    /** A body read as text. */
    public HttpResponse(int statusCode, String text, Map<String, String> headers, boolean notModified, long networkTimeMs,
                        long contentLength, String etag, String contentType, Map<String, List<String>> responseHeaders,
                        String reasonPhrase) {
        this(statusCode, null, text, null, headers, notModified, networkTimeMs, contentLength, etag, contentType,
                responseHeaders, reasonPhrase);
    }

    /** A cached body kept as a stream. */
    public HttpResponse(InputStream stream, Map<String, String> headers, long contentLength) {
        // Cached answers get status 200 and a network time of 0, with empty responseHeaders and a
        // null reason phrase.
        this(200, null, null, stream, headers, false, 0, contentLength, null, null, null, null);
    }

    /** A cached body; text callers read it decoded as UTF-8. */
    public HttpResponse(byte[] data, Map<String, String> headers) {
        // Both bytes and text are filled, so byte callers and text callers read the same cached
        // body.
        this(200, data, data == null ? null : new String(data, Charset.forName("UTF-8")), null, headers, false, 0,
                data == null ? 0 : data.length, null, null, null, null);
    }

    public boolean isSuccess() {
        // 304 counts as success, so a revalidated cache hit is treated as a good answer. Example:
        // 204 and 304 pass, 301 and 404 do not.
        return (statusCode >= 200 && statusCode <= 299) || statusCode == 304;
    }
}
