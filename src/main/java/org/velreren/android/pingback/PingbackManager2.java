package org.velreren.android.pingback;

import android.content.Context;

import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.filter.PingbackFilter;
import org.velreren.android.pingback.internal.PingbackProperties;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.log.PingbackTrace;

/**
 * Entry point to initialize the Pingback SDK and reach the default PingbackManager.
 *
 * @see PingbackManager2#initDefault()
 */
public class PingbackManager2 {
    protected static final String TAG = "PingbackManager";

    private static PingbackListener initChecker;
    private static String defaultBizKey;
    private static PingbackFilter pingbackFilter;
    private static volatile boolean initialized = false;

    static {
        PingbackTrace.init();
    }

    private PingbackManager2() {
        // Hide constructor
    }

    /**
     * set default biz key to be used; once set, a different key is rejected.
     */
    public static void setDefaultBizKey(String bizKey) {
        if (defaultBizKey != null && !defaultBizKey.equals(bizKey)) {
            PingbackLog.logError(TAG, new UnsupportedOperationException("DefaultBizKey already set! " + defaultBizKey));
            PingbackTrace.trace("setKeyAgain", bizKey);
            return;
        }
        defaultBizKey = bizKey;
        PingbackTrace.trace("setKey", bizKey);
    }

    /**
     * Get default biz key
     */
    public static String getDefaultBizKey() {
        return defaultBizKey == null ? "default" : defaultBizKey;
    }

    /**
     * Initialize the default PingbackManager
     */
    public static void initDefault() {
        getDefaultManager().init();
    }

    static PingbackApi getDefaultManager() {
        return PingbackManagerFactory.getManager(PingbackManager2.getDefaultBizKey());
    }

    public static PingbackContext getDefaultParameterDelegate() {
        return getDefaultManager().getConfig();
    }

    public static Context getContext() {
        runInitChecker();
        return ContextHolder.getContext();
    }

    public static String getHost() {
        return PingbackProperties.getHost();
    }

    public static String getBaseUrl() {
        return PingbackProperties.getHost();
    }

    /**
     * Default manager is found?
     *
     * @return true if default manager is found ( PingbackManager should be INITIALIZED )
     */
    public static boolean hasManager() {
        return PingbackManagerFactory.findManager(getDefaultBizKey()) != null;
    }

    /**
     * Check if pingback is initialized or not.
     *
     * @return true if initialized
     */
    public static boolean isInitialized() {
        runInitChecker();

        if (!hasManager()) {
            PingbackLog.logError(TAG, new PingbackException("PingbackManager has NOT bean INITIALIZED!"));
            PingbackLog.error(TAG, new PingbackException("PingbackManager has NOT bean INITIALIZED!"));
            return false;
        }
        return true;
    }

    static void markInitialized() {
        synchronized (PingbackManager2.class) {
            if (!initialized) {
                PingbackLog.info(TAG, "Initialized");
                initialized = true;
            }
        }
    }

    /**
     * Runs the init checker if the SDK has not been initialized yet.
     */
    public static void runInitChecker() {
        if (initChecker == null) {
            return;
        }
        if (!initialized) {
            boolean notInitialized;
            synchronized (PingbackManager2.class) {
                notInitialized = !initialized;
            }
            if (notInitialized) {
                PingbackLog.info(TAG, "Initializing with checker.");
                initChecker.start();
            }
        }
    }

    public static void initDefaultWithChecker() {
        if (initChecker == null) {
            return;
        }
        PingbackLog.info(TAG, "Init default with checker.");
        initChecker.start();
    }

    /**
     * check if pingback is filtered.
     *
     * @param pingback pingback to be checked.
     * @return true if the filter matches, false otherwise or if there is no filter
     */
    public static boolean isPingbackPrevented(Pingback pingback) {
        PingbackFilter filter = pingbackFilter;
        if (filter == null) {
            return false;
        }
        if (filter.matches(pingback)) {
            PingbackLog.error(TAG, "Pingback Prevent! " + pingback.toString());
            return true;
        }
        return false;
    }
}
