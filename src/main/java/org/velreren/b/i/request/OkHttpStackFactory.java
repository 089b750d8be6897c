/*
 * Supplies OkHttpStack through the ExecutorFactory interface, creating a new stack, with its own
 * OkHttp client, on every call.
 */
package org.velreren.b.i.request;

import android.content.Context;

import org.velreren.network.HttpManager;
import org.velreren.b.dns.ExecutorFactory;
import org.velreren.b.dns.RequestExecutor;

public class OkHttpStackFactory implements ExecutorFactory {

    @Override
    public RequestExecutor createExecutor(Context context, HttpManager.Builder dsl) {
        return new OkHttpStack(context, dsl);
    }
}
