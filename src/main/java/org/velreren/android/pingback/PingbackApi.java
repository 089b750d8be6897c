package org.velreren.android.pingback;

import java.util.Map;

import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.filter.PingbackPredicate;
import org.velreren.android.pingback.processor.GlobalParams;
import org.velreren.android.pingback.processor.PingbackProcessor;

/**
 * Public entry points of the pingback SDK: initialization, global params, dispatch, predicate and
 * processor registration, and access to the current context and runtime param store.
 * registerInterceptor is deprecated.
 */
public interface PingbackApi {
    /**
     * Initialize the pingback.
     */
    void init();

    /**
     * Add global key-value params.
     *
     * @param params global key-value params manually added by user
     */
    void setGlobalParams(Map<String, String> params);

    /**
     * Dispatch a pingback.
     *
     * @param pingback the pingback to send
     */
    void send(Pingback pingback);

    /**
     * Register a predicate.
     *
     * @param listener listener itself
     */
    void registerListener(PingbackPredicate listener);

    /**
     * Register a processor.
     *
     * @param processor processor itself
     */
    @Deprecated
    void registerInterceptor(PingbackProcessor processor);

    /**
     * @return current context
     */
    PingbackContext getConfig();

    /**
     * @return pingback runtime param store
     */
    GlobalParams.ParamStore getRuntimeInfo();
}
