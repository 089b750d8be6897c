/*
 * OkHttp interceptor that builds one text block describing a call and emits it once through
 * DebugLog.log, but only when verbose logging is enabled for DebugLog.TAG. The request half is
 * written before the call proceeds: route, request line, body type and length, and headers. After
 * the call, either the response half (status line with elapsed time, headers, body note) or a
 * stack trace is appended. The request goes to chain.proceed unchanged, and the response or
 * exception is passed back as received. When verbose logging is off, the builder stays empty and
 * nothing is emitted.
 */
package org.velreren.b.i.logging;

import android.util.Log;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.http.HttpHeaders;

import org.velreren.network.DebugLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

public class LoggingInterceptor implements Interceptor {

    @Override public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // Set only once the request half is complete; every later append and emit checks it, so
        // nothing is logged when verbose logging is off.
        boolean logging = false;
        StringBuilder log = new StringBuilder();
        if (Log.isLoggable(DebugLog.TAG, Log.VERBOSE)) {
            log.ensureCapacity(512);
            Connection connection = chain.connection();
            // chain.connection() is null for an application interceptor, so the request line then
            // shows HTTP/1.1 and the route block is left out.
            Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
            if (connection != null) {
                Route route = connection.route();
                log.append("\n");
                log.append("Route=(address:");
                log.append(route.address().url());
                log.append(", proxy:");
                log.append(route.proxy());
                log.append(", inetSocketAddress:");
                log.append(route.socketAddress());
                log.append(')');
            }
            log.append("\n")
                    .append("---> ")
                    .append(request.method())
                    .append(' ')
                    .append(request.url())
                    .append(' ')
                    .append(protocol)
                    .append('\n');
            RequestBody requestBody = request.body();
            boolean hasRequestBody = requestBody != null;
            if (hasRequestBody) {
                if (requestBody.contentType() != null) {
                    log.append("Content-Type: " + requestBody.contentType());
                    log.append('\n');
                }
                if (requestBody.contentLength() != -1) {
                    log.append("Content-Length: " + requestBody.contentLength());
                    log.append('\n');
                }
            }
            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    log.append(name)
                            .append(": ")
                            .append(headers.value(i))
                            .append('\n');
                }
            }
            log.append("---> END ").append(request.method());
            // Notes an encoded body when the request carries a Content-Encoding other than
            // identity; the body bytes themselves are never logged.
            if (hasRequestBody && isEncodedBody(request.headers())) {
                log.append(" (encoded body)");
            }
            log.append("\n\n");
            logging = true;
        }
        // Timing starts after the request text is built, so tookMs covers only chain.proceed and
        // what runs beneath it.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Throwable error) {
            if (logging) {
                log.append("<--- HTTP FAILED WITH EXCEPTION: ")
                        .append("\n")
                        .append(stackTraceToString(error));
                DebugLog.log("%s", log.toString());
            }
            throw error;
        }
        // The nanosecond difference is truncated to whole milliseconds; for example, 250,400,000
        // ns gives 250.
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        // A null from the chain is logged and passed back as is rather than dereferenced below.
        if (response == null) {
            if (logging) {
                log.append("<--- HTTP RESPONSE EXCEPTION, NULL VALUE");
                log.append("\n");
                DebugLog.log("%s", log.toString());
            }
            return response;
        }
        if (logging) {
            Protocol protocol = response.protocol();
            log.append("<--- ")
                    .append(response.code())
                    .append(' ')
                    .append(response.message())
                    .append(' ')
                    .append(response.request().url())
                    .append(' ')
                    .append(protocol)
                    .append(" (")
                    .append(tookMs)
                    .append("ms)")
                    .append("\n");
            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                log.append(headers.name(i))
                        .append(": ")
                        .append(headers.value(i))
                        .append('\n');
            }
            log.append("<--- END HTTP");
            // Checks run in order: a missing body, then a response that HTTP rules say has no
            // body, then a non-identity Content-Encoding. Only the first match is noted.
            if (response.body() == null) {
                log.append(" (response body is null)");
            } else if (!HttpHeaders.hasBody(response)) {
                log.append(" (method no response body)");
            } else if (isEncodedBody(response.headers())) {
                log.append(" (encoded response body)");
            }
            log.append('\n');
            DebugLog.log("%s", log.toString());
        }
        return response;
    }

    /**
     * True only when a Content-Encoding header is present and is not identity in any letter case.
     * For example, gzip gives true, while IDENTITY or no header gives false.
     */
    private boolean isEncodedBody(Headers headers) {
        String type = headers.get("Content-Encoding");
        return type != null && !type.equalsIgnoreCase("identity");
    }

    /**
     * Renders the full stack trace, causes included, into a string; the finally closes the
     * PrintWriter whether or not printing throws.
     */
    private String stackTraceToString(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        try {
            e.printStackTrace(printWriter);
            return writer.toString();
        } finally {
            printWriter.close();
        }
    }
}
