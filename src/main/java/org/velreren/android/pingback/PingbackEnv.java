/*
 * Holds the setup one pingback manager is built from: an Android context, a biz key, a parameter
 * delegate, and objects derived from them. The constructor logs instead of throwing when the
 * context or delegate is null, so construction always finishes. A null delegate leaves the schema
 * manager null. Interceptors are collected through the chainable addInterceptor. Each instance
 * owns its own runtime parameter store.
 */
package org.velreren.android.pingback;

import android.content.Context;

import java.util.ArrayList;

import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.filter.PingbackConsumer;
import org.velreren.android.pingback.filter.PingbackPredicate;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.schema.SchemaManager;
import org.velreren.android.pingback.processor.GlobalParams;
import org.velreren.android.pingback.processor.PingbackProcessor;

/**
 * Environment settings for initialization
 */
class PingbackEnv {
    private static final String TAG = "PingbackManager.PingbackEnv";

    private Context context;
    private String bizKey;
    private PingbackContext parameterDelegate;
    private SchemaManager schemaManager;
    private PingbackProcessor paramsProvider;
    private GlobalParams.ParamStore runtimeInfo;
    private PingbackConsumer consumer;
    private ArrayList<PingbackPredicate> interceptors;

    PingbackEnv(Context context, String bizKey, PingbackContext parameterDelegate) {
        this.context = context;
        this.parameterDelegate = parameterDelegate;
        this.bizKey = bizKey;
        // A null context is reported twice, through logError and error, and then kept, so
        // getContext can later return null.
        if (this.context == null) {
            PingbackLog.logError(TAG, new PingbackException("NULL context detected!"));
            PingbackLog.error(TAG, new PingbackException("NULL context detected!"));
        }
        if (this.parameterDelegate == null) {
            PingbackLog.logError(TAG, new PingbackException("NULL ParameterDelegate detected!"));
            PingbackLog.error(TAG, new PingbackException("NULL pingbackContext detected!"));
        } else {
            // The SchemaManager is built only from a non-null delegate; otherwise getSchemaManager
            // returns null and callers must check.
            this.schemaManager = new SchemaManager(parameterDelegate);
        }
        // Capacity 5 is only a starting size; the list grows past it as interceptors are added.
        interceptors = new ArrayList<>(5);
        // Created per instance, so runtime info is never shared between environments built for
        // different keys.
        this.runtimeInfo = new GlobalParams.ParamStore();
    }

    public PingbackEnv setParamsProvider(PingbackProcessor paramsProvider) {
        this.paramsProvider = paramsProvider;
        return this;
    }

    /**
     * Null interceptors are dropped silently. Duplicates are not checked, so adding the same
     * predicate twice stores it twice.
     */
    PingbackEnv addInterceptor(PingbackPredicate interceptor) {
        if (interceptor != null) {
            interceptors.add(interceptor);
        }
        return this;
    }

    /**
     * Returns the internal list itself, so any change a caller makes also changes this
     * environment.
     */
    ArrayList<PingbackPredicate> getInterceptors() {
        return interceptors;
    }

    public PingbackConsumer getConsumer() {
        return consumer;
    }

    public Context getContext() {
        return context;
    }

    public PingbackContext getParameterDelegate() {
        return parameterDelegate;
    }

    public String getBizKey() {
        return bizKey;
    }

    public SchemaManager getSchemaManager() {
        return schemaManager;
    }

    public GlobalParams.ParamStore getRuntimeInfo() {
        return runtimeInfo;
    }
}
