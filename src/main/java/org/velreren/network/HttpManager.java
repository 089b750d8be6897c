/*
 * Process-wide HTTP entry point that must be configured once through init with a Builder before
 * queued requests go anywhere. init copies host prefixes, priorities, converters and listeners out
 * of the builder, builds the executor, disk cache and dispatcher, starts the dispatcher, and sets
 * the initialized flag last. sendRequest tags a request by URL prefix and hands it to the
 * dispatcher, while executeRequest runs it on the calling thread through the executor.
 * findConverter walks the ordered converter list to pick a response parser, and Builder carries
 * the defaults that init and the stack factory read.
 */
package org.velreren.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.velreren.network.cache.Cache;
import org.velreren.network.cache.CacheManager;
import org.velreren.network.cache.DiskCache;
import org.velreren.net.callback.ErrorListener;
import org.velreren.net.client.BasicNetwork;
import org.velreren.net.client.ErrorHandler;
import org.velreren.net.client.FinishListener;
import org.velreren.net.client.RequestFinishedListener;
import org.velreren.b.dns.HostMapper;
import org.velreren.b.dns.ExecutorFactory;
import org.velreren.b.i.dns.DnsCallback;
import org.velreren.b.i.request.OkHttpStackFactory;
import org.velreren.b.dns.stats.DnsEventHandler;
import org.velreren.b.error.ExceptionReporter;
import org.velreren.b.error.RequestException;
import org.velreren.net.parser.Parser;
import org.velreren.net.parser.ParserRegistry;
import org.velreren.net.parser.ParserProvider;
import org.velreren.network.response.HttpResponse;
import org.velreren.network.retry.RetryPolicyManager;
import org.velreren.b.statistics.ListenerProvider;

public class HttpManager {

    private Context context;
    private List<ParserProvider> converters;
    /**
     * URL prefixes; a request whose URL starts with any of them is marked as ignored for
     * statistics, in both the queued and the synchronous path.
     */
    private final Set<String> ignoredHosts = new HashSet<>();
    /**
     * Consulted only when debug is on.
     */
    private final Set<String> debugHosts = new HashSet<>();
    private boolean debug = false;
    /**
     * Prefix-to-priority table; HashMap iteration order is unspecified, so when two prefixes both
     * match a URL, either one may win.
     */
    private final Map<String, Request.Priority> urlPriorities = new HashMap<>();
    private ErrorListener callback;
    private FinishListener dispatcher;
    private BasicNetwork executor;
    private Cache cache;
    private final Set<String> allowedHosts = new HashSet<>();
    /**
     * Set only at the very end of init, so sendRequest drops requests until every component has
     * been built and started.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private long startTime = 0;
    private boolean logEnabledFlag = false;
    private ListenerProvider listenerProvider = null;
    private boolean enabled = true;
    /**
     * Wall-clock time of init, stamped onto every request tracker as its start time.
     */
    private long startTimestamp = 0;
    private boolean compressed = false;
    private int dnsMode = 0;
    /**
     * Numbers synchronous requests; the first executeRequest call gets 1.
     */
    private AtomicInteger requestSequence = new AtomicInteger(0);
    private ArrayList<ErrorHandler> errorHandlers = new ArrayList<>();
    private DnsEventHandler dnsEventHandler;

    /**
     * Lazy holder idiom: the instance is created when InstanceHolder is first loaded, and JVM
     * class initialization makes that creation happen once across threads.
     */
    public static HttpManager getInstance() {
        return InstanceHolder.instance;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void init(Context context, Builder builder) {
        // The default cache dir is filled in before the double-init check, so even a rejected
        // second call writes it into the caller's builder.
        if (builder.cacheDir == null) {
            builder.cacheDir = new File(context.getApplicationContext().getCacheDir(), "http");
        }
        // The second caller's debug flag decides the outcome: throw when it is on, otherwise log
        // and keep the first configuration untouched.
        if (initialized.get()) {
            if (builder.debug) {
                throw new RuntimeException("NetworkLib is initialized twice by " + context.getClass().getSimpleName());
            } else {
                DebugLog.error("NetworkLib is initialized twice by " + context.getClass().getSimpleName());
                return;
            }
        }
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to whatever component called init.
        this.context = context.getApplicationContext();
        converters = builder.converters;
        ignoredHosts.addAll(builder.hostSet);
        debugHosts.addAll(builder.debugHosts);
        allowedHosts.addAll(builder.allowedHosts);
        urlPriorities.putAll(builder.urlPriorities);
        callback = builder.errorListener;
        ExceptionReporter.debugMode = builder.debug;
        logEnabledFlag = builder.debug;
        debug = builder.debug;
        DebugLog.setEnabled(logEnabledFlag);
        // listenerProvider starts as null, so a builder without one leaves it null.
        if (builder.listenerProvider != null) {
            listenerProvider = builder.listenerProvider;
        }
        enabled = builder.enabled;
        if (builder.stackFactory == null) {
            builder.stackFactory = new OkHttpStackFactory();
        }
        // The factory gets the caller's own context and the whole builder, so it can read the
        // builder's getters such as timeouts, certificates and DNS settings.
        executor = new BasicNetwork(builder.stackFactory.createExecutor(context, builder));
        executor.setTracingEnabled(builder.tracingEnabled);
        cache = new DiskCache(builder.cacheDir, builder.cacheSize);
        // Needs both the cache and the executor, so it must be created after them.
        dispatcher = new FinishListener(cache, executor, builder.connectTimeout, builder.threadCount, builder.threadPoolMode);
        CacheManager.setCache(cache);
        RetryPolicyManager.getInstance().configure(builder.retryTimes, builder.retryDelay, builder.threadCount, builder.connectTimeout, builder.threadPoolMode);
        // The dispatcher is started before initialized is set, so the first request that passes
        // the flag check finds a running dispatcher.
        dispatcher.start();
        executor.addFinishedListeners(builder.requestFinishedListeners);
        errorHandlers.addAll(builder.errorHandlers);
        dnsEventHandler = builder.dnsEventHandler;
        startTimestamp = System.currentTimeMillis();
        compressed = builder.compressResponse;
        dnsMode = builder.dnsMode;
        initialized.set(true);
    }

    public void notifyCallback(Request<?> request, RequestException exception) {
        if (callback != null) {
            callback.onError(request, exception);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Asynchronous path: tag the request, then queue it on the dispatcher. Before init it logs
     * (when logging is on) and returns without any callback.
     */
    protected final void sendRequest(Request request) {
        if (!initialized.get()) {
            if (DebugLog.enabled) DebugLog.error("HttpManager has not init!");
            return;
        }
        try {
            // Only the first matching prefix matters; the flag is a single boolean.
            for (String url : ignoredHosts) {
                if (url != null && request.getUrl().startsWith(url)) {
                    request.setStatisticsIgnored(true);
                    break;
                }
            }

            request.getTracker().setStartTime(startTimestamp);
            // Stage 0 marks the queued path; executeRequest uses stage 1.
            request.getTracker().setStage(0);
            for (String pattern : urlPriorities.keySet()) {
                if (pattern != null && request.getUrl().startsWith(pattern)) {
                    request.setPriority(urlPriorities.get(pattern));
                    break;
                }
            }

            // In this mode, a request whose URL matches none of debugHosts runs at background priority.
            if (debug) {
                boolean debugHost = false;
                for (String prefix : debugHosts) {
                    if (prefix != null && request.getUrl().startsWith(prefix)) {
                        debugHost = true;
                        break;
                    }
                }

                if (!debugHost) {
                    request.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
            }

            dispatcher.dispatch(request);
        } catch (Exception e) {
            DebugLog.error("HttpManager sendRequest error!");
            if (DebugLog.enabled) e.printStackTrace();
        }
    }

    /**
     * Synchronous path on the calling thread, without the initialized check; if no executor has
     * been built yet it records a response and returns null.
     */
    public HttpResponse executeRequest(Request request) throws RequestException {
        for (String url : ignoredHosts) {
            if (url != null && request.getUrl().startsWith(url)) {
                request.setStatisticsIgnored(true);
                break;
            }
        }

        request.getTracker().setStartTime(startTimestamp);
        request.getTracker().setStage(1);
        request.setSequence(requestSequence.incrementAndGet());
        HttpResponse response = null;
        if (executor != null) {
            try {
                response = executor.performRequest(request);
            } catch (RequestException e) {
                request.getTracker().recordError(e);
                if (e.getResponse() == null) {
                    throw e;
                } else {
                    response = e.response;
                }
            }
        }
        // Reached on success and on a response-bearing error, never after a rethrow.
        request.getTracker().recordResponse();
        return response;
    }

    @SuppressWarnings("unchecked")
    public <T> Parser<T> findConverter(ParserProvider skipPast, Class<T> cls) {
        int startIndex = converters.indexOf(skipPast) + 1;
        int count = converters.size();
        for (int i = startIndex; i < count; i++) {
            Parser<T> converter = (Parser<T>) converters.get(i).getParser(cls);
            if (converter != null) {
                return converter;
            }
        }

        // The diagnostic text is built only when logging is enabled; it lists the providers before
        // startIndex as skipped and the rest as tried.
        if (DebugLog.enabled) {
            StringBuilder builder = new StringBuilder("Could not locate response converter for ").append(cls.getName()).append(".\n");
            if (skipPast != null) {
                builder.append("  Skipped:");
                for (int i = 0; i < startIndex; i++) {
                    builder.append("\n   * ").append(converters.get(i).getClass().getName());
                }
                builder.append('\n');
            }
            builder.append("  Tried:");
            for (int i = startIndex, count2 = converters.size(); i < count2; i++) {
                builder.append("\n   * ").append(converters.get(i).getClass().getName());
            }

            DebugLog.debug(builder.toString());
        }

        return null;
    }

    /**
     * Returns the live list, so a caller's changes affect the manager directly.
     */
    public ArrayList<ErrorHandler> getErrorHandlers() {
        return errorHandlers;
    }

    /**
     * Returns the internal set itself, not a copy.
     */
    public Set<String> getAllowedHosts() {
        return allowedHosts;
    }

    public ListenerProvider getListenerProvider() {
        return listenerProvider;
    }

    /**
     * The suppression covers the singleton's Context field, which init fills with the application
     * context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static final HttpManager instance = new HttpManager();
    }

    /**
     * Mutable settings holder whose setters return this for chaining. Private fields without a
     * setter here keep their initializer or constructor values, so init and the stack factory see
     * those defaults. init itself writes cacheDir and stackFactory when they are null.
     */
    public static class Builder {
        private ErrorListener errorListener;
        private boolean dnsTimeoutEnabled = false;
        private long dnsCacheTtl = 0;
        private String clientKeyPassword;
        private boolean pending = false;
        private boolean retryOnConnectionFailure = true;
        private int maxIdleConnections = 0;
        private boolean dnsManagerEnabled = false;
        private int timeout;
        private long dnsTimeout = 0;
        private int[] certificateRawIds = null;
        private DnsCallback dnsCallback;
        private File cacheDir;
        private HostMapper hostMapper = null;
        private HashSet<String> hostSet;
        private HashSet<String> debugHosts;
        private boolean threadPoolMode = false;
        private int dnsMode = 0;
        ListenerProvider listenerProvider = null;
        private boolean enabled = false;
        private boolean compressResponse = false;
        private int retryTimes;
        private int retryDelay;
        private int threadCount;
        private int connectTimeout;
        /**
         * 7 × 1024 × 1024 = 7,340,032 bytes, passed to DiskCache as its size.
         */
        private int cacheSize = 7 * 1024 * 1024;
        private List<ParserProvider> converters = new ArrayList<>();
        private InputStream clientKey;
        {
            converters.add(ParserRegistry.create());
        }
        private Map<String, Request.Priority> urlPriorities;
        private List<RequestFinishedListener> requestFinishedListeners;
        private List<ErrorHandler> errorHandlers;
        private DnsEventHandler dnsEventHandler;
        public boolean cdsEnable = false;
        private boolean debug = false;
        private boolean logging = false;
        private InputStream[] certificates;
        private ExecutorFactory stackFactory = null;
        private List<String> headers = null;
        private boolean tracingEnabled = false;
        private HashSet<String> allowedHosts;

        /**
         * Defaults: connectTimeout 20, threadCount 4, retryDelay 30 and retryTimes 4; init passes
         * these to the dispatcher and RetryPolicyManager.
         */
        public Builder() {
            clientKey = null;
            clientKeyPassword = null;
            certificates = null;
            hostSet = new HashSet<>(0);
            debugHosts = new HashSet<>(0);
            urlPriorities = new HashMap<>(0);
            allowedHosts = new HashSet<>(0);
            connectTimeout = 20;
            threadCount = 4;
            retryDelay = 30;
            retryTimes = 4;
            hostMapper = null;
            stackFactory = null;
            debug = false;
            headers = null;
            pending = false;
            requestFinishedListeners = new ArrayList<>();
            errorHandlers = new ArrayList<>();
            dnsEventHandler = null;
            dnsCallback = null;
            timeout = 0;
            retryOnConnectionFailure = true;
        }

        public Builder setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        /**
         * The second argument is stored as connectTimeout, which init hands to both the dispatcher
         * and the retry manager.
         */
        public Builder setThreadPool(int threadCount, int timeoutSeconds) {
            this.connectTimeout = timeoutSeconds;
            this.threadCount = threadCount;
            return this;
        }

        public Builder setRetryPolicy(int retryTimes, int retryDelay) {
            this.retryDelay = retryDelay;
            this.retryTimes = retryTimes;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setDnsEventHandler(DnsEventHandler dnsEventHandler) {
            this.dnsEventHandler = dnsEventHandler;
            return this;
        }

        public Builder setDnsCallback(DnsCallback dnsCallback) {
            this.dnsCallback = dnsCallback;
            return this;
        }

        /**
         * Zero or negative values are ignored, keeping the earlier value, which starts at 0.
         */
        public Builder setTimeout(int timeout) {
            if (timeout > 0) {
                this.timeout = timeout;
            }
            return this;
        }

        public Builder setRetryOnConnectionFailure(boolean retryOnConnectionFailure) {
            this.retryOnConnectionFailure = retryOnConnectionFailure;
            return this;
        }

        public InputStream[] getCertificates() {
            return certificates;
        }

        public int[] getCertificateRawIds() {
            return certificateRawIds;
        }

        public InputStream getClientKey() {
            return clientKey;
        }

        public String getClientKeyPassword() {
            return clientKeyPassword;
        }

        public HostMapper getHostMapper() {
            return hostMapper;
        }

        public List<String> getHeaders() {
            return headers;
        }

        public DnsCallback getDnsCallback() {
            return dnsCallback;
        }

        public DnsEventHandler getDnsEventHandler() {
            return dnsEventHandler;
        }

        public int getTimeoutValue() {
            return timeout;
        }

        public boolean isRetryOnConnectionFailure() {
            return retryOnConnectionFailure;
        }

        public int getMaxIdleConnections() {
            return maxIdleConnections;
        }

        public boolean isDnsManagerEnabled() {
            return dnsManagerEnabled;
        }

        public long getDnsCacheTtl() {
            return dnsCacheTtl;
        }

        public boolean isDnsTimeoutEnabled() {
            return dnsTimeoutEnabled;
        }

        public long getDnsTimeout() {
            return dnsTimeout;
        }

        public int getThreadCount() {
            return threadCount;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public Set<String> getHostSet() {
            return hostSet;
        }

        public boolean isThreadPoolMode() {
            return threadPoolMode;
        }

        public boolean isLogging() {
            return logging;
        }

        public int getDnsMode() {
            return dnsMode;
        }

        public List<String> getDnsIgnoredHosts() {
            return dnsIgnoredHosts;
        }

        private List<String> dnsIgnoredHosts = null;

        public boolean useSystemProxy = false;
    }
}
