/*
 * Contract for reacting to a failed request, its error response and the cause.
 */
package org.velreren.net.client;

import org.velreren.network.Request;
import org.velreren.network.Response;

/**
 * 错误处理
 */
public interface ErrorHandler {

    void onError(Request<?> request, Response<?> errorResponse, Exception e);
}
