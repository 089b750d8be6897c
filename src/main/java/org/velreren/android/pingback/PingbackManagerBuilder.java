/*
 * Builds and registers the pingback manager for one biz key. Settings are gathered through
 * chainable setters and applied in initAndGet. Process-wide setup (lifecycle callbacks,
 * connectivity receiver, context holder, properties) runs only on the first initAndGet in the
 * process, whichever builder makes it. Global utilities are configured only by a builder whose key
 * equals the default key. The factory then creates the manager, listeners, the processor and
 * global params are attached, and the SDK is marked initialized. A missing context or an empty key
 * ends in MissingParameterException.
 */
package org.velreren.android.pingback;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.velreren.android.pingback.bizreport.IBizExceptionReporter;
import org.velreren.android.pingback.context.BaseContext;
import org.velreren.android.pingback.context.ContextAdapter;
import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.context.DefaultContext;
import org.velreren.android.pingback.context.LegacyContext;
import org.velreren.android.pingback.context.LegacyContextSource;
import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.filter.PingbackPredicate;
import org.velreren.android.pingback.nettype.NetworkTypeDelegate;
import org.velreren.android.pingback.internal.PingbackLifecycleCallbacks;
import org.velreren.android.pingback.internal.PingbackProperties;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.qos.QosMonitor;
import org.velreren.android.pingback.internal.schema.SchemaManager;
import org.velreren.android.pingback.internal.utils.AppUtils;
import org.velreren.android.pingback.internal.utils.PingbackBizExceptionUtils;
import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;
import org.velreren.android.pingback.logger.PingbackLogger;
import org.velreren.android.pingback.processor.PingbackProcessor;
import org.velreren.android.pingback.processor.ProcessorRegistry;

/**
 * Used to initialize {@link PingbackApi}s
 */
public final class PingbackManagerBuilder {
    /**
     * Static, so one receiver is shared by every builder and is registered at most once per
     * process.
     */
    private static volatile NetworkChangeReceiver networkChangeReceiver;
    /**
     * Process-wide flag that stays true until the first initAndGet reads and clears it.
     */
    private static volatile boolean firstInit = true;

    private Context appContext;
    private String bizKey;
    private PingbackProcessor paramsProvider;
    private ArrayList<PingbackPredicate> interceptors;
    /**
     * Stays null unless set, and then no global params are pushed to the manager.
     */
    private Map<String, String> extraParams = null;
    private PingbackLogger logSink;

    /**
     * A provider given here takes precedence; when it is null, initAndGet wraps parameterSource or
     * the DefaultContext singleton instead.
     */
    private BaseContext parameterProvider;
    private LegacyContextSource parameterSource;
    private String sourceTag = null;
    private String sourceId = null;
    private NetworkTypeDelegate networkTypeDelegate;
    private IBizExceptionReporter bizExceptionReporter;
    private PingbackApi manager;

    /**
     * Defaults are logging off and every other switch on; they take effect only when this
     * builder's key is the default key.
     */
    private boolean logEnabled = false;
    private boolean qosEnabled = true;
    private boolean cloudControlEnabled = true;
    private boolean cloudControlRequestEnabled = true;
    private boolean schemaEnabled = true;

    /**
     * Initialize an PingbackManager with the specified bizKey and a well designed PingbackContext.
     *
     * @param context          application context
     * @param bizKey           biz key for pingback manager
     * @param parameterProvider pingback context info provider
     */
    public PingbackManagerBuilder(Context context, String bizKey, BaseContext parameterProvider) {
        // Keeps the application context rather than the one passed in, so the builder does not
        // hold on to a shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.bizKey = bizKey;
        this.parameterProvider = parameterProvider;
        this.parameterSource = null;
    }

    /**
     * initialize the PingbackManager with the given settings
     *
     * @throws PingbackException if a pingback exception occurred.
     */
    public void init() throws PingbackException {
        // Same work as initAndGet; the returned manager is discarded.
        initAndGet();
    }

    /**
     * initialize a PingbackManager, and return it
     *
     * @return the PingbackManager that was initiated with given settings.
     * @throws PingbackException If given parameters were not enough to initialize a PingbackManager
     */
    public synchronized PingbackApi initAndGet() throws PingbackException {
        // The flag is read and cleared under the class lock, so exactly one initAndGet in the
        // process does the one-time setup. The synchronized method alone guards only this builder
        // instance.
        boolean init;
        synchronized (PingbackManagerBuilder.class) {
            init = firstInit;
            firstInit = false;
        }

        Log.d("PingbackSDK", "initAndGet " + bizKey);
        // An existing manager only causes a warning; createManager below replaces the map entry
        // for this key.
        if (PingbackManagerFactory.containsManager(bizKey)) {
            Log.w("PingbackSDK", "PingbackManager is already initialized.");
        }
        if (appContext == null) {
            throw new MissingParameterException("Context");
        }

        // do stuff run only once.
        if (init) {
            // Callbacks and the receiver are registered only when the context is an Application
            // and this is the main process; ContextHolder and PingbackProperties are set up in
            // every case.
            if (appContext instanceof Application && AppUtils.isMainProcess(appContext)) {
                // register activity lifecycle watcher
                ((Application) appContext).registerActivityLifecycleCallbacks(new PingbackLifecycleCallbacks());

                // register network change receiver
                try {
                    // The null check keeps a second receiver from being registered if this block
                    // is ever reached again.
                    if (networkChangeReceiver == null) {
                        networkChangeReceiver = new NetworkChangeReceiver();
                        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                        appContext.registerReceiver(networkChangeReceiver, filter);
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // A failed registration is logged and init continues, so the manager still
                    // works without connectivity broadcasts.
                    PingbackLog.error("EXCEPTION", e);
                    PingbackLog.error("EXCEPTION",
                            "mContext = " + appContext + "sNetworkChangeReceiver = " + networkChangeReceiver);
                }
            }

            // set ContextHolder
            ContextHolder.setContext(appContext);
            PingbackProperties.init(appContext);
        }

        // Setup utilities for Default PingbackManager
        if (TextUtils.equals(PingbackManager2.getDefaultBizKey(), bizKey)) {
            if (logSink != null) {
                PingbackLog.setLogSink(logSink);
            }
            if (networkTypeDelegate != null) {
                PingbackNetworkUtils.setDelegate(networkTypeDelegate);
            }
            if (paramsProvider != null) {
                ProcessorRegistry.setProcessor(paramsProvider);
            }
            SchemaManager.setEnabled(schemaEnabled);
            // Schema test mode follows the log flag, so enabling logs also turns on schema test
            // mode.
            SchemaManager.setTestMode(logEnabled);
            CloudControlManager.setEnabled(cloudControlEnabled);
            CloudControlManager.setRequestEnabled(cloudControlRequestEnabled);
            PingbackLog.setEnabled(logEnabled);
            QosMonitor.getInstance().setEnabled(qosEnabled);
            // Called even when no reporter was given, so a null reporter is passed on as well.
            PingbackBizExceptionUtils.setReporter(bizExceptionReporter);
        }

        // use default ParameterDelegate if null.
        if (parameterProvider == null) {
            // Fallback order is caller provider, then caller source, then the DefaultContext
            // singleton, and the source is always wrapped in a ContextAdapter.
            if (parameterSource == null) {
                parameterSource = DefaultContext.getInstance();
            }
            parameterProvider = new ContextAdapter(parameterSource);
        }

        // Create/use PingbackManager
        manager = PingbackManagerFactory.createManager(bizKey, appContext, parameterProvider, paramsProvider);
        // createManager returns null only for an empty or null biz key, which is why this reports
        // BizKey as the missing piece.
        if (manager == null) {
            throw new MissingParameterException("BizKey");
        }
        if (interceptors != null && !interceptors.isEmpty()) {
            // Interceptors are registered as listeners in the order they were added.
            for (int i = 0; i < interceptors.size(); i++) {
                manager.registerListener(interceptors.get(i));
            }
        }
        if (paramsProvider != null) {
            // createManager has already registered paramsProvider on this manager; this call
            // registers it again.
            manager.registerInterceptor(paramsProvider);
        }
        if (extraParams != null) {
            manager.setGlobalParams(extraParams);
        }

        // Reached only when the fallback source above is a LegacyContext; a caller-supplied
        // provider leaves parameterSource null, so tag and id are skipped.
        if (parameterSource instanceof LegacyContext) {
            if (!TextUtils.isEmpty(sourceTag)) {
                ((LegacyContext) parameterSource).setSourceTag(sourceTag);
            }
            if (!TextUtils.isEmpty(sourceId)) {
                ((LegacyContext) parameterSource).setSourceId(sourceId);
            }
        }
        // Marking initialized makes PingbackManager2.runInitChecker stop starting the init
        // checker.
        PingbackManager2.markInitialized();

        return manager;
    }

    public PingbackManagerBuilder setLogEnabled(boolean enable) {
        this.logEnabled = enable;
        return this;
    }

    public PingbackManagerBuilder setQosEnabled(boolean enable) {
        this.qosEnabled = enable;
        return this;
    }

    public PingbackManagerBuilder setCloudControlEnabled(boolean enable) {
        this.cloudControlEnabled = enable;
        return this;
    }

    static class MissingParameterException extends PingbackException {
        public MissingParameterException(String param) {
            // Example: param "BizKey" gives "Failed to initialize PingbackManager, BizKey is
            // Missing".
            super(String.format("Failed to initialize PingbackManager, %s is Missing", param));
        }
    }
}
