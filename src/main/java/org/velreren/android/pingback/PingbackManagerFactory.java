/*
 * Keeps a process-wide map from biz key to manager. createManager builds a PingbackManagerImpl,
 * registers the processor on it and stores it, replacing any earlier manager for that key.
 * findManager runs the init checker before its lookup. For the default key with no stored manager,
 * it also starts default init through the checker. getManager wraps findManager and returns a
 * shared no-op manager instead of null.
 */
package org.velreren.android.pingback;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.velreren.android.pingback.context.ContextAdapter;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.filter.PingbackPredicate;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.log.PingbackTrace;
import org.velreren.android.pingback.processor.GlobalParams;
import org.velreren.android.pingback.processor.PingbackProcessor;

/**
 * Use this to manage PingbackManagers, check {@link PingbackManagerBuilder}
 */
public class PingbackManagerFactory {
    private static final String TAG = "PingbackManager.PingbackManagerFactory";

    /**
     * Shared by every caller in the process; createManager rejects empty keys, so only non-empty
     * keys are stored.
     */
    private static final ConcurrentHashMap<String, PingbackApi> managers = new ConcurrentHashMap<>();

    /**
     * Get a {@link PingbackApi} by the biz key,
     *
     * @param bizKey biz key
     * @return PingbackManager if successfully got and blank manager if not.
     */
    public static PingbackApi getManager(String bizKey) {
        PingbackApi manager = findManager(bizKey);
        if (manager == null) {
            PingbackLog.warn(TAG, "Getting empty instance, requiring bizKey: ", bizKey,
                    ", Available keys: ", managers.keySet());
            // A new RuntimeException captures the caller's stack, and it is logged only when
            // logging is enabled.
            if (PingbackLog.isEnabled()) {
                PingbackLog.debug(TAG, new RuntimeException());
            }

            // getManager therefore never returns null; a missing key yields the no-op manager,
            // which logs each use.
            return EmptyPingbackManager.getInstance();
        }

        return manager;
    }

    /**
     * get a PingbackManager by it's biz key
     *
     * @param bizKey the biz key defined for PingbackManagers.
     * @return correspond PingbackManager if found, or null if not found.
     */
    public static PingbackApi findManager(String bizKey) {
        // This may start the init checker before any lookup happens.
        PingbackManager2.runInitChecker();
        // A null or empty key is logged and yields null.
        if (TextUtils.isEmpty(bizKey)) {
            PingbackLog.logError(TAG, new PingbackException("Null biz key for PingbackManager!!!"));
            return null;
        }
        String defaultBizKey = PingbackManager2.getDefaultBizKey();
        if (bizKey.equals(defaultBizKey) && managers.get(defaultBizKey) == null) {
            // The lookup below finds the default manager only if the checker registered it before
            // start returned.
            PingbackManager2.initDefaultWithChecker();
        }

        PingbackApi manager = managers.get(bizKey);
        if (manager == null) {
            PingbackTrace.trace("getEmptyPM", bizKey);
        }

        return manager;
    }

    static boolean containsManager(String bizKey) {
        // The empty check also keeps a null key away from ConcurrentHashMap, which throws on null
        // keys.
        return !TextUtils.isEmpty(bizKey) && managers.containsKey(bizKey);
    }

    static PingbackApi createManager(String bizKey, Context context, PingbackContext parameterDelegate,
            PingbackProcessor paramsProvider) {
        if (TextUtils.isEmpty(bizKey)) {
            return null;
        }
        PingbackApi manager = new PingbackManagerImpl(context, bizKey, parameterDelegate);

        // paramsProvider is passed even when null; handling a null is left to the manager.
        manager.registerInterceptor(paramsProvider);
        // put replaces any manager already stored under this key.
        managers.put(bizKey, manager);
        PingbackTrace.trace("putPM", bizKey);
        return manager;
    }

    /**
     * Null-object manager: every method only logs its use, and the two getters return fixed
     * values.
     */
    private static class EmptyPingbackManager implements PingbackApi {
        private static volatile EmptyPingbackManager instance;

        /**
         * Double-checked creation with a volatile field builds a single instance. The error below
         * is logged on every call, not only the first.
         */
        public static EmptyPingbackManager getInstance() {
            if (instance == null) {
                synchronized (EmptyPingbackManager.class) {
                    if (instance == null) {
                        instance = new EmptyPingbackManager();
                    }
                }
            }
            PingbackLog.logError(TAG, new PingbackException("Getting an EMPTY PingbackManager!"));
            return instance;
        }

        private void logUsage() {
            PingbackLog.logError(TAG, new PingbackException("EmptyPingbackManager used."));
            PingbackLog.error(TAG, new PingbackException("EmptyPingbackManager used."));
        }

        @Override
        public void init() {
            logUsage();
        }

        @Override
        public void send(Pingback p) {
            logUsage();
        }

        @Override
        public void registerListener(PingbackPredicate listener) {
            logUsage();
        }

        @Override
        public void registerInterceptor(PingbackProcessor interceptor) {
            logUsage();
        }

        @Override
        public PingbackContext getConfig() {
            logUsage();
            // Returns ContextAdapter.DEFAULT so callers of getConfig always get a non-null
            // context.
            return ContextAdapter.DEFAULT;
        }

        @Override
        public void setGlobalParams(Map<String, String> params) {
            logUsage();
        }

        @Override
        public GlobalParams.ParamStore getRuntimeInfo() {
            logUsage();
            // Unlike getConfig this returns null, so callers of getRuntimeInfo must check for it.
            return null;
        }
    }
}
