package org.velreren.b.i.logging;

import android.util.Log;

import e.a.c.e_2;
import e.ac;
import e.ad;
import e.ae;
import e.ag;
import e.i;
import e.s;
import e.u;
import e.y;

import org.velreren.network.DebugLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

/**
 * Logs each request and its response as one block through DebugLog. This happens only when
 * DebugLog.TAG is loggable at VERBOSE. The request is executed whether or not logging is on.
 */
public class LoggingInterceptor implements u {

    @Override public ae a(u.a_2 chain) throws IOException {
        ac request = chain.a();

        // Stays false unless verbose logging is on. Every later append is guarded by it, so
        // nothing is built or logged otherwise.
        boolean logging = false;
        StringBuilder log = new StringBuilder();
        if (Log.isLoggable(DebugLog.TAG, Log.VERBOSE)) {
            log.ensureCapacity(512);
            i connection = chain.b();
            // With no connection the protocol shows as HTTP_1_1 and the route line is left out.
            y protocol = connection != null ? connection.c() : y.HTTP_1_1;
            if (connection != null) {
                ag route = connection.a();
                log.append("\n");
                log.append("Route=(address:");
                log.append(route.a().a());
                log.append(", proxy:");
                log.append(route.b());
                log.append(", inetSocketAddress:");
                log.append(route.c());
                log.append(')');
            }
            log.append("\n")
                    .append("---> ")
                    .append(request.b())
                    .append(' ')
                    .append(request.a())
                    .append(' ')
                    .append(protocol)
                    .append('\n');
            ad requestBody = request.d();
            boolean hasRequestBody = requestBody != null;
            if (hasRequestBody) {
                if (requestBody.a() != null) {
                    log.append("Content-Type: " + requestBody.a());
                    log.append('\n');
                }
                // A length of -1 is not logged.
                if (requestBody.b() != -1) {
                    log.append("Content-Length: " + requestBody.b());
                    log.append('\n');
                }
            }
            s headers = request.c();
            for (int i = 0, count = headers.a(); i < count; i++) {
                String name = headers.a(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    log.append(name)
                            .append(": ")
                            .append(headers.b(i))
                            .append('\n');
                }
            }
            log.append("---> END ").append(request.b());
            // Body bytes are never logged, only a marker when the body is encoded.
            if (hasRequestBody && isEncodedBody(request.c())) {
                log.append(" (encoded body)");
            }
            log.append("\n\n");
            logging = true;
        }
        long startNs = System.nanoTime();
        ae response;
        // The failure is logged with its stack trace and then rethrown unchanged, so callers see
        // the original error.
        try {
            response = chain.a(request);
        } catch (Throwable error) {
            if (logging) {
                log.append("<--- HTTP FAILED WITH EXCEPTION: ")
                        .append("\n")
                        .append(stackTraceToString(error));
                DebugLog.log("%s", log.toString());
            }
            throw error;
        }
        // Covers only the call down the chain, not the request-side log building.
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        // A null response is logged as such and passed through as is.
        if (response == null) {
            if (logging) {
                log.append("<--- HTTP RESPONSE EXCEPTION, NULL VALUE");
                log.append("\n");
                DebugLog.log("%s", log.toString());
            }
            return response;
        }
        if (logging) {
            y protocol = response.b();
            log.append("<--- ")
                    .append(response.c())
                    .append(' ')
                    .append(response.e())
                    .append(' ')
                    .append(response.a().a())
                    .append(' ')
                    .append(protocol)
                    .append(" (")
                    .append(tookMs)
                    .append("ms)")
                    .append("\n");
            s headers = response.g();
            for (int i = 0, count = headers.a(); i < count; i++) {
                log.append(headers.a(i))
                        .append(": ")
                        .append(headers.b(i))
                        .append('\n');
            }
            log.append("<--- END HTTP");
            // Only one marker is added. A null body is checked first, then whether the response
            // has a body, then the encoding.
            if (response.h() == null) {
                log.append(" (response body is null)");
            } else if (!e_2.b(response)) {
                log.append(" (method no response body)");
            } else if (isEncodedBody(response.g())) {
                log.append(" (encoded response body)");
            }
            log.append('\n');
            DebugLog.log("%s", log.toString());
        }
        return response;
    }

    /**
     * Any Content-Encoding other than identity, compared case-insensitively, counts as encoded. A
     * missing header counts as not encoded.
     */
    private boolean isEncodedBody(s headers) {
        String type = headers.a("Content-Encoding");
        return type != null && !type.equalsIgnoreCase("identity");
    }

    private String stackTraceToString(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        try {
            e.printStackTrace(printWriter);
            return writer.toString();
        } finally {
            // The writer is closed in finally, even if printing the trace throws.
            printWriter.close();
        }
    }
}
