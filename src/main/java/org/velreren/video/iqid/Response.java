/*
 * Result of one HTTP call: status, message, headers and body text, plus an optional parsed value
 * and the error, if any.
 */
package org.velreren.video.iqid;

import java.util.HashMap;
import java.util.Map;

public class Response<T> {

    /**
     * No Builder method sets request, so it stays null.
     */
    public final Request request;
    public final int statusCode;
    public final String message;
    public final Map<String, String> headers;
    public final String body;

    public final Throwable error;
    public final T data;

    private Response(Builder<T> builder) {
        this.request = builder.request;
        this.statusCode = builder.statusCode;
        this.message = builder.message;
        this.headers = builder.headers;
        this.body = builder.body;
        this.data = builder.data;
        this.error = builder.error;
    }

    /**
     * Looks only at the status: 204 is success and 304 is not, while a status that was never set
     * stays 0 and fails. A 2xx response can still carry an error if parsing threw.
     */
    public boolean isSuccess() {
        return (statusCode >= 200 && statusCode < 300);
    }

    public static class Builder<T> {

        private Request request;
        private int statusCode;
        private String message;
        /**
         * Values are stored as given; UrlConnectionTask puts in each header's value list in its
         * toString form, such as [text/html].
         */
        private Map<String, String> headers = new HashMap<>();
        private String body;
        private Throwable error;

        private T data;

        public Builder<T> setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder<T> setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder<T> addHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public Builder<T> setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder<T> setData(T data) {
            this.data = data;
            return this;
        }

        public Builder<T> setError(Throwable error) {
            this.error = error;
            return this;
        }

        public Response<T> build() {
            return new Response<T>(this);
        }
    }
}
