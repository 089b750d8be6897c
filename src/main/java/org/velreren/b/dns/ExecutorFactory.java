/*
 * Builds a RequestExecutor from an Android Context and an HttpManager builder.
 */
package org.velreren.b.dns;

import android.content.Context;

import org.velreren.network.HttpManager;

public interface ExecutorFactory {
    RequestExecutor createExecutor(Context context, HttpManager.Builder builder);
}
