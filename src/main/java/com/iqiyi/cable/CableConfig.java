package com.iqiyi.cable;

import com.iqiyi.cable.util.ThreadUtils2;

/**
 * Configuration of Cable, the module-call layer between processes: where module objects come from,
 * how callbacks are converted, logging and scheduling. Subclasses override what they need.
 */
public abstract class CableConfig {
    public static volatile boolean initialized = false;
    private static volatile CableConfig instance;
    private static volatile ObjectProvider objectProvider;
    private static volatile CallbackWrapper callbackWrapper;

    /** Gives the module object registered under a name in this process, or null. */
    public interface ObjectProvider {
        Object provideInstance(String name);
    }

    /** Converts between the caller's callback type and Cable's ResultListener. */
    public interface CallbackWrapper {
        Object wrapCallback(ResultListener resultListener);

        ResultListener unwrapCallback(Object callback);
    }

    public interface Logger {
        void info(String tag, String msg);

        void warn(String tag, String msg);

        void error(String tag, String msg);
    }

    public interface Scheduler {
        void postDelayed(Runnable runnable, String name, long delayMillis);
    }

    static void setInstance(CableConfig config) {
        instance = config;
        initialized = config != null;
    }

    /** The configuration set by CableManager.initWithConfig, or a default one. */
    public static CableConfig getInstance() {
        CableConfig config = instance;
        if (config == null) {
            synchronized (CableConfig.class) {
                if (instance == null) {
                    instance = new CableConfig() {
                    };
                }
                config = instance;
            }
        }
        return config;
    }

    public static void setObjectProvider(ObjectProvider provider) {
        objectProvider = provider;
    }

    public static ObjectProvider getObjectProvider() {
        return objectProvider;
    }

    public static void setCallbackWrapper(CallbackWrapper wrapper) {
        callbackWrapper = wrapper;
    }

    public static CallbackWrapper getCallbackWrapper() {
        return callbackWrapper;
    }

    /** When true, module calls stay in this process. */
    public boolean isRemoteDisabled() {
        return false;
    }

    public Logger getLogger() {
        return null;
    }

    public int getProxyStrategy() {
        return 0;
    }

    public boolean isBinderCacheEnabled() {
        return true;
    }

    public Scheduler getScheduler() {
        return new ThreadUtils2.DefaultExecutor();
    }
}
