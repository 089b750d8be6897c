/*
 * Per-business-key entry point for submitting pingbacks. The constructor binds an environment and
 * takes the primary store, secondary store and monitor from the shared PingbackManager container.
 * init runs once, after the global PingbackManager2 flag is set: it clears the monitor, then loads
 * schema and cloud control off-thread, either at once or after a configured delay. send filters a
 * pingback, stamps the business key and hands it to one of two pipelines. Both run interceptors,
 * parameter application and schema filtering on the process executor, then store the pingback when
 * offline; online, the optimized pipeline saves it before sending.
 */
package org.velreren.android.pingback;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.velreren.android.pingback.context.ContextAdapter;
import org.velreren.android.pingback.context.DefaultContext;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.device.PingbackListFilter;
import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.filter.PingbackConsumer;
import org.velreren.android.pingback.filter.PingbackPredicate;
import org.velreren.android.pingback.internal.PingbackMonitor;
import org.velreren.android.pingback.internal.PingbackSettings;
import org.velreren.android.pingback.internal.db.PingbackSaveCallback;
import org.velreren.android.pingback.internal.db.PingbackStore;
import org.velreren.android.pingback.internal.executor.PingbackExecutorUtil;
import org.velreren.android.pingback.internal.executor.PingbackTask;
import org.velreren.android.pingback.internal.schema.Schema;
import org.velreren.android.pingback.internal.schema.SchemaEvent;
import org.velreren.android.pingback.internal.schema.SchemaField;
import org.velreren.android.pingback.internal.schema.SchemaManager;
import org.velreren.android.pingback.internal.utils.PingbackBizExceptionUtils;
import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;
import org.velreren.android.pingback.internal.utils.StringUtils;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.qos.QosMonitor;
import org.velreren.android.pingback.processor.GlobalParams;
import org.velreren.android.pingback.processor.PingbackProcessor;

final class PingbackManagerImpl implements PingbackApi {
    private static final String TAG = "PingbackManager.PingbackManagerTag";
    private PingbackManager manager;
    private PingbackStore primaryStore, secondaryStore;
    /**
     * This is volatile so that the unlocked fast-path check in init sees a flag already set by
     * another thread. The synchronized check-then-set is what limits the flip to a single caller.
     */
    private volatile boolean initialized = false;
    private PingbackEnv env;
    private PingbackMonitor monitor;

    /**
     * A null context is only logged, to both the error and debug logs, and construction continues
     * with it. A null config falls back to an adapter over DefaultContext.
     */
    PingbackManagerImpl(Context context, String bizKey, PingbackContext config) {
        if (context == null) {
            PingbackLog.logError(TAG, new PingbackException("NULL context detected!"));
            PingbackLog.debug(TAG, new PingbackException("NULL context detected!"));
        }

        PingbackContext safeCfg;
        if (config == null) {
            safeCfg = new ContextAdapter(DefaultContext.getInstance());
        } else {
            safeCfg = config;
        }

        env = new PingbackEnv(context, bizKey, safeCfg);

        // The stores and the monitor are not created here; they come from the container of the
        // manager returned by PingbackManager.getInstance.
        manager = PingbackManager.getInstance(context);

        PingbackContainer container = manager.getStore();
        primaryStore = container.getPrimaryStore();
        secondaryStore = container.getSecondaryStore();
        monitor = container.getMonitor();
    }

    @Override
    public void init() {
        // init returns before touching initialized, so a call made before global initialization
        // can be repeated later and still complete.
        if (!PingbackManager2.isInitialized()) {
            return;
        }

        if (initialized) {
            return;
        }

        // Several threads may pass the volatile check together. Reading and setting the flag under
        // the lock lets exactly one of them continue past this point.
        boolean wasInit;
        synchronized (this) {
            wasInit = initialized;
            initialized = true;
        }

        if (wasInit) {
            return;
        }

        monitor.clear();

        // A non-positive delay runs the deferred steps on the caller's thread. Otherwise they are
        // posted to the schedule manager's background handler thread.
        long initDelay = PingbackSettings.getInitDelay();
        if (initDelay <= 0) {
            runDeferredInit();
        } else {
            manager.getStore().getScheduleManager().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runDeferredInit();
                }
            }, initDelay);
        }
    }

    /**
     * The schema and cloud-control loads are only queued on the misc executor. The startup flush
     * can therefore be scheduled before either load finishes.
     */
    private void runDeferredInit() {
        loadSchemaAsync();

        loadCloudControlAsync();

        QosMonitor.getInstance().dumpQos();
        // The startup flush is requested only when the network is available.
        if (PingbackNetworkUtils.isNetAvailable(env.getContext())) manager.scheduleStartupFlush();
    }

    @Override
    public PingbackContext getConfig() {
        return env.getParameterDelegate();
    }

    @Override
    public void send(Pingback p) {
        if (p == null) {
            PingbackLog.debug(TAG, "Added a null Pingback!");
            PingbackLog.logError(TAG, new PingbackException("Added a null pingback!"));
            return;
        }

        // Prevented pingbacks are recycled and discarded before any other check.
        if (PingbackManager2.isPingbackPrevented(p)) {
            p.recycle();
            return;
        }

        // When CloudControlManager.isAllowed returns true for this tag and signature, the pingback
        // is dropped here, as the black-list log message says.
        if (CloudControlManager.isAllowed(p.getTag(), p.getSignature())) {
            PingbackLog.debug(TAG, "Dropping pingback due to black list matched: ",
                    p.getTag(), ", ", p.getSignature());
            return;
        }

        // A signature match only reports a backtrace, built from a fresh Exception. The pingback
        // still continues through the rest of send.
        if (CloudControlManager.isBacktraceAllowed(p.getSignature())) {
            PingbackLog.debug(TAG, "report backtrace,", p.getSignature());
            PingbackBizExceptionUtils.report("PM_Backtrace", "match model",
                    new Exception(), false, 100);
        }

        String cfgKey = p.getConfigKey();
        String bizKey = env.getBizKey();

        // A pingback already bound to a different key is logged but keeps its own key and is still
        // processed. An empty key is filled with this instance's key.
        if (!TextUtils.isEmpty(cfgKey)) {
            if (!TextUtils.equals(cfgKey, bizKey)) {
                PingbackLog.logError(TAG, new PingbackException("Mismatch bizKey: from Pingback: " + cfgKey
                        + ", mine is " + bizKey));
            }
        } else {
            p.setConfigKey(bizKey);
        }

        // Pingbacks whose path and type event appears in the storage-preference list take the
        // save-then-send pipeline. All others take the normal pipeline.
        if (isOptimized(p)) {
            enqueueOptimized(p);
            PingbackLog.debug("PingbackRecord","handleOptAddLogic:" + p.getUuidString());
        } else {
            enqueueNormal(p);
        }
    }

    /**
     * Builds msgPath + "-" + the t parameter and looks for it in the comma-separated list from
     * CloudControlManager.getStoragePrefer. An empty list means no pingback is optimized, and a
     * missing t produces a key ending in "-null".
     */
    public static boolean isOptimized(Pingback p) {
        String msgPath = p.getMsgPathWithUrl();
        String storeKey = CloudControlManager.getStoragePrefer();
        if (TextUtils.isEmpty(storeKey)) {
            return false;
        }
        String t = p.getParams().get("t");
        String event = msgPath + "-" + t;
        List<String> list = Arrays.asList(storeKey.split(","));
        return list.contains(event);
    }

    @Override
    public void registerListener(PingbackPredicate interceptor) {
        // Null predicates are ignored. Others are added to the environment's interceptor list,
        // which runInterceptors walks in list order.
        if (interceptor == null) {
            return;
        }

        env.addInterceptor(interceptor);
    }

    @Override
    public void registerInterceptor(PingbackProcessor processor) {
        env.setParamsProvider(processor);
    }

    private void loadSchemaAsync() {
        final SchemaManager schemaManager = env.getSchemaManager();
        // load runs on the misc executor, and only when a schema manager exists.
        if (schemaManager != null) {
            PingbackExecutorUtil.executeMisc(new Runnable() {
                @Override
                public void run() {
                    schemaManager.load();
                }
            });
        }
    }

    /**
     * 加载云控配置
     */
    public void loadCloudControlAsync() {
        // Runs only when cloud control is enabled. The queued runnable passes null, so
        // applyCloudControl requests fresh settings rather than applying given ones.
        if (CloudControlManager.isEnabled()) {
            PingbackExecutorUtil.executeMisc(new Runnable() {
                @Override
                public void run() {
                    applyCloudControl(null);
                }
            });
        }
    }

    /**
     * 请求更新云控参数
     */
    public void applyCloudControl(JSONObject paramsJSON) {
        // A non-null JSON object is applied directly, while null triggers a request. Both are
        // skipped when cloud control is disabled.
        if (CloudControlManager.isEnabled()) {
            if (paramsJSON != null) {
                CloudControlManager.applyCloudControl(paramsJSON);
            } else {
                CloudControlManager.requestCloudControl();
            }
        }
    }

    @Override
    public void setGlobalParams(Map<String, String> params) {
        env.getRuntimeInfo().addParams(params);
    }

    @Override
    public GlobalParams.ParamStore getRuntimeInfo() {
        return env.getRuntimeInfo();
    }

    /**
     * These three methods forward to the shared manager. ScheduleManager's handler and
     * NetworkChangeReceiver call them on the default manager.
     */
    void scheduleDelivery(long when) {
        manager.scheduleDelivery(when);
    }

    void sweepIfDue() {
        manager.sweepIfDue();
    }

    void rescheduleAlarm() {
        manager.rescheduleAlarm();
    }

    /**
     * Returns true for an empty list. Otherwise it stops at the first predicate that returns
     * false, so later predicates never see a rejected pingback.
     */
    private boolean runInterceptors(Pingback p) {
        ArrayList<PingbackPredicate> list = env.getInterceptors();

        if (list.isEmpty()) {
            return true;
        }

        int size = list.size();
        for (int i = 0; i < size; i++) {
            PingbackPredicate it = list.get(i);
            if (it.test(p) == false) {
                PingbackLog.debug(TAG, "Interceptor returned false!");

                return false;
            }
        }

        return true;
    }

    /**
     * Skips pingbacks that are not cacheable or already replaced, and types with no schema event
     * or no fields. Otherwise it removes every parameter whose key is not a field of the event,
     * through the key-set view, which removes entries from the map itself. It then sets pbv to the
     * schema version and, if the event has a URL, replaces the pingback's URL. For example, params
     * {t, a, b} with fields {t, a} leave {t, a}.
     */
    private void applySchema(Pingback p, Schema sch) {
        if (!p.isCacheable()) {
            return;
        }

        if (p.isReplaced()) {
            return;
        }

        Map<String, String> params = p.getParams();
        String type = params.get("t");

        Set<String> preSet = null;
        SchemaEvent event = sch.getEvent(type);
        if (event == null) {
            return;
        }

        Map<String, SchemaField> keyMap = event.getFields();
        if (keyMap == null || keyMap.isEmpty()) {
            return;
        }

        // The copy of the keys taken before filtering exists only to log which keys were removed,
        // so it is made only when logging is enabled.
        if (PingbackLog.isEnabled()) {
            preSet = new HashSet<>(params.keySet());
        }

        params.keySet().retainAll(keyMap.keySet());

        if (PingbackLog.isEnabled()) {
            if (preSet != null) {
                preSet.removeAll(keyMap.keySet());
                PingbackLog.debug(TAG, type + " Removed keys(字段被过滤，需找BI产品申请字段): ", preSet);
            }
        }

        p.addParam("pbv", sch.getVersion());

        if (!TextUtils.isEmpty(event.url)) {
            p.replaceUrl(event.url);
        }
    }

    /**
     * Validation, monitor registration and consumer notification happen on the caller's thread.
     * Everything inside the task runs later on the process executor.
     */
    private void enqueueNormal(final Pingback p) {
        if (!isValidPingback(p)) {
            return;
        }

        monitor.add(p);

        notifyConsumer(p);

        PingbackExecutorUtil.executeProcess(new PingbackTask(p) {
            @Override
            public void run() {
                if (runInterceptors(p) == false) {
                    p.recycle();
                    return;
                }

                // The id is reset and the parameters are applied before schema filtering, so the
                // filter sees the final parameter set.
                p.resetId();

                p.applyParams();

                SchemaManager schemaManager = env.getSchemaManager();

                Schema sch = null;
                if (schemaManager != null) {
                    sch = schemaManager.getSchema();
                }

                // pbv is added when absent so that the key exists even without a schema. If the
                // field list lacks pbv, retainAll in applySchema removes it, and applySchema then
                // sets it again to the schema version.
                p.addParamIfAbsent("pbv", "");
                if (sch != null) {
                    applySchema(p, sch);
                }

                if (PingbackLog.isEnabled()) {
                    IBridge bridge = p.getBridge();
                    if (bridge != null) {
                        bridge.report(p.getUrl(), Collections.unmodifiableMap(p.getParams()));
                    }
                }

                // With a known context and no network, the pingback goes to the secondary store if
                // it is in the custom list, or otherwise to the primary store, and is then
                // recycled. The insert is skipped when secondaryStore is null. A null context
                // counts as online.
                Context appCtx = env.getContext();
                if (appCtx != null && !PingbackNetworkUtils.isNetAvailable(appCtx)) {
                    if (PingbackLog.isEnabled()) {
                        PingbackLog.verbose(PingbackManagerImpl.TAG, "No network, save ", p);
                    }

                    if (PingbackListFilter.isInCustomList(p)) {
                        if (secondaryStore != null) {
                            secondaryStore.insert(p);
                        }
                    } else {
                        primaryStore.insert(p);
                    }

                    p.recycle();
                } else {
                    // Online pingbacks are passed to the shared manager as task type 3 with zero
                    // delay, and they are not recycled here.
                    manager.dispatchTask(3, p, 0L);
                }
            }
        });
    }

    /**
     * Follows the same steps as enqueueNormal up to the offline branch. When online, it picks the
     * store by the custom-list check and goes through saveAsync instead of dispatchTask.
     */
    private void enqueueOptimized(final Pingback p) {

        if (!isValidPingback(p)) {
            return;
        }

        monitor.add(p);

        notifyConsumer(p);

        PingbackExecutorUtil.executeProcess(new PingbackTask(p) {
            @Override
            public void run() {
                if (runInterceptors(p) == false) {
                    p.recycle();
                    return;
                }

                p.resetId();

                p.applyParams();

                SchemaManager schemaManager = env.getSchemaManager();

                Schema sch = null;
                if (schemaManager != null) {
                    sch = schemaManager.getSchema();
                }

                p.addParamIfAbsent("pbv", "");
                if (sch != null) {
                    applySchema(p, sch);
                }

                if (PingbackLog.isEnabled()) {
                    IBridge bridge = p.getBridge();
                    if (bridge != null) {
                        bridge.report(p.getUrl(), Collections.unmodifiableMap(p.getParams()));
                    }
                }

                Context appCtx = env.getContext();
                if (appCtx != null && !PingbackNetworkUtils.isNetAvailable(appCtx)) {
                    if (PingbackLog.isEnabled()) {
                        PingbackLog.verbose(PingbackManagerImpl.TAG, "No network, save ", p);
                    }

                    if (PingbackListFilter.isInCustomList(p)) {
                        if (secondaryStore != null) {
                            secondaryStore.insert(p);
                        }
                    } else {
                        primaryStore.insert(p);
                    }

                    p.recycle();
                } else {
                    if (PingbackListFilter.isInCustomList(p)) {
                        saveAsync(p, secondaryStore);
                    } else {
                        saveAsync(p, primaryStore);
                    }
                }
            }
        });
    }

    /**
     * On the send executor, this registers the pingback with the monitor at priority 3 and saves
     * it to the given store as a one-element list. It then sends the list passed back to the
     * callback, whether the save succeeded or failed.
     */
    private void saveAsync(final Pingback p, final PingbackStore store) {
        PingbackExecutorUtil.executeSend(new PingbackTask(p) {
            @Override
            public void run() {
                monitor.addWithPriority(p, 3);

                PingbackExecutorUtil.savePingbacks(Collections.singletonList(p), store,
                        new PingbackSaveCallback() {
                            @Override
                            public void onSaved(List<Pingback> ps) {
                                manager.sendPingbacks(ps);
                            }

                            @Override
                            public void onSaveFailed(List<Pingback> ps, String errMsg) {
                                manager.sendPingbacks(ps);
                            }
                        });
            }
        });
    }

    /**
     * Called before the asynchronous task is queued, so the consumer sees the pingback before
     * interceptors, parameters and the schema are applied.
     */
    private void notifyConsumer(Pingback p) {
        PingbackConsumer consumer = env.getConsumer();
        if (consumer != null) {
            consumer.accept(p);
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isValidPingback(Pingback p) {
        // Returns false without recycling when the global manager is not initialized. An empty URL
        // recycles the pingback and logs an error. The empty-params check only logs, runs only
        // with logging enabled, and never rejects.
        if (!PingbackManager2.isInitialized()) {
            return false;
        }

        if (StringUtils.isEmpty(p.getUrl())) {
            PingbackLog.verbose(TAG, "Pingback with empty url: ", p);
            p.recycle();
            PingbackLog.logError(TAG, new IllegalArgumentException("PM_empty_url_pingback"));
            return false;
        }

        if (PingbackLog.isEnabled()) {
            if (p.getParams().isEmpty()) {
                Map<String, String> params = p.getUrlParams();
                if (params == null || params.isEmpty()) {
                    PingbackLog.logError(TAG, new PingbackException("Empty pingback detected!"));
                }
            }
        }

        return true;
    }
}
