/*
 * Immutable description of one HTTP call, assembled through Builder and read by UrlConnectionTask.
 */
package org.velreren.video.iqid;

import java.util.HashMap;
import java.util.Map;

public class Request<T> {

    public final String url;
    public final HttpMethod method;
    /**
     * Same map object as the builder's, so headers added to the builder after build() also show up
     * here.
     */
    public final Map<String, String> headers;
    public final String contentType;
    public final String charset;
    public final String body;
    /**
     * No Builder method sets this, so built requests carry null and UrlConnectionTask leaves
     * Response data unset.
     */
    public final ResponseParser<T> parser;

    private Request(Builder<T> builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers;
        this.contentType = builder.contentType;
        this.charset = builder.charset;
        this.body = builder.body;
        this.parser = builder.parser;
    }

    public enum HttpMethod {

        GET,
        POST,
        PUT,
        HEAD,
        DELETE
    }

    public static class Builder<T> {

        private String url;
        /**
         * Defaults are GET and an empty header map; the other fields stay null until set.
         */
        private HttpMethod method = HttpMethod.GET;
        private Map<String, String> headers = new HashMap<>();
        private String contentType;
        private String charset;
        private String body;
        private ResponseParser<T> parser;

        public Builder<T> setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder<T> setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder<T> addHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        /**
         * Also adds a Content-type header; for example, application/json and utf-8 give
         * "application/json; charset=utf-8". UrlConnectionTask uses the same charset to encode the
         * body when it writes it.
         */
        public Builder<T> setBody(String contentType, String charset, String body) {
            this.contentType = contentType;
            this.charset = charset;
            this.body = body;
            addHeader("Content-type", contentType + "; charset=" + charset);
            return this;
        }

        public Request<T> build() {
            return new Request<T>(this);
        }
    }
}
