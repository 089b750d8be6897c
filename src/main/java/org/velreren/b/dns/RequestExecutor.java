/*
 * Runs one Request with extra headers and returns an HttpResult. It fails with an IOException or
 * an AuthFailureError.
 */
package org.velreren.b.dns;

import org.velreren.network.response.HttpResult;
import org.velreren.b.error.AuthFailureError;
import org.velreren.network.Request;

import java.io.IOException;
import java.util.Map;

public interface RequestExecutor {
    HttpResult execute(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError;
}
