/*
 * Describes one HTTP call and carries it through sending, parsing and delivery. A Builder collects
 * url, method, cache, retry, header, param and body settings, and build hands them to the
 * constructor, which also captures a Looper, adds a Connection header and creates a
 * StatisticsRecorder. enqueue stores the listener and passes the request to
 * HttpManager.sendRequest, while execute runs it through HttpManager.executeRequest on the calling
 * thread and returns a Response. Raw results go through parseNetworkResponse and then
 * deliverResponse or deliverError, which notify HttpManager's error handlers before the listener.
 * compareTo orders queued requests by priority and then by sequence.
 */
package org.velreren.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velreren.b.body.Body;
import org.velreren.b.body.FormBody;
import org.velreren.network.cache.Cache;
import org.velreren.net.callback.AbstractListener;
import org.velreren.net.callback.HeaderListener;
import org.velreren.net.callback.Listener;
import org.velreren.net.client.ErrorHandler;
import org.velreren.net.client.FinishListener;
import org.velreren.network.client.RetryPolicy;
import org.velreren.b.dns.HostMapper;
import org.velreren.b.dns.HostProvider;
import org.velreren.b.dns.stats.HttpStatistics;
import org.velreren.b.error.RequestException;
import org.velreren.network.response.HttpResponse;
import org.velreren.net.parser.Parser;
import org.velreren.net.parser.StringParser;
import org.velreren.b.statistics.CompletionListener;
import org.velreren.b.statistics.StatisticsRecorder;
import org.velreren.network.utils.ResponseUtils;

/**
 * Comparable is raw, so compareTo casts its argument to Request and throws ClassCastException for
 * any other type.
 */
public class Request<T> implements Comparable {
    /**
     * isCacheable is true only for ONLY_CACHE and CACHE_AND_NET, and Builder.setCacheMode clears
     * key and expiry whenever ONLY_NET is chosen.
     */
    public enum CacheMode {
        ONLY_NET,       //仅从网络获取新数据
        CACHE_AND_NET,  //先缓存后网络
        ONLY_CACHE      //仅从缓存获取数据
    }

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE,
        HEAD,
    }

    /**
     * compareByPriority compares ordinals, so declaration order is queue order: IMMEDIATE (ordinal
     * 3) sorts ahead of LOW (ordinal 0), and reordering these constants changes scheduling.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE,
    }

    public enum CancelPolicy {
        DEFAULT,
        ABORT,
    }

    /**
     * Debug marker log: started with the url by enqueue and execute, appended to by addMarker, and
     * closed by finish.
     */
    private final DebugLog.MarkerLog tracer = new DebugLog.MarkerLog();

    /**
     * 回调
     */
    private Listener<T> callback;
    /**
     * 描述 url
     */
    private String url;

    /**
     * 是否是已经取消
     */
    private boolean canceled = false;

    /**
     * Set only by abort and read through isAborted; it is kept apart from canceled.
     */
    private boolean aborted = false;
    /**
     * 请求类型
     */
    private final Method method;

    /**
     * 请求的优先级
     */
    private Priority priority;

    /**
     * 重试策略
     */
    private RetryPolicy retryPolicy;

    /**
     * ONLY_NET unless the Builder's setCacheMode chose otherwise.
     */
    private CacheMode cacheMode;

    /**
     * The first url given to Builder.setUrl; later setUrl calls on the Builder or on the Request
     * leave it unchanged.
     */
    private String originUrl;

    /**
     * This is the Builder's map object itself, so addHeader writes into the same map the Builder
     * holds.
     */
    private Map<String, String> headers;

    /**
     * Decides whether the body is handed back as a stream and which converter HttpManager supplies
     * when no parser is set.
     */
    private Class<T> responseClass;
    /**
     * Request的Seqence值
     */
    private Integer sequence;

    /**
     * Notified by finish; separate from callback, which receives results.
     */
    private FinishListener listener;

    /**
     * Empty after ONLY_NET, because setCacheMode clears it for that mode.
     */
    private String cacheKey;

    private long cacheExpiry;

    private boolean shouldCache;

    private Cache.CacheEntry cacheEntry = null;

    /**
     * 发送线程的优先级
     */
    private int threadPriority;

    /**
     * Computed once from the url in the constructor; setUrl does not recompute it.
     */
    private final int hostHash;

    private boolean statisticsIgnored;

    private boolean cacheEnabled;

    private boolean allowNetwork;

    private boolean reportLocalAddress;

    private Parser<T> parser;

    private String extraTag;

    /**
     * Filled lazily by getBody from params when no Body was set.
     */
    private Body requestBody;

    private Map<String, String> params;

    /**
     * Captured on the thread that builds the request, falling back to the main Looper when that
     * thread has none.
     */
    private Looper looper;

    private String module;

    private CancelPolicy cancelPolicy;

    private HostMapper hostMapper;

    private HostProvider hostProvider;

    private HttpStatistics statistics;

    private StatisticsRecorder tracker;

    private int errorTag;

    private int retryCount;

    /**
     * Delegates to compareByPriority, so a priority queue of requests pops the highest priority
     * first and FIFO within a priority.
     */
    @Override
    public int compareTo(Object other) {
        return compareByPriority((Request) other);
    }

    public Looper getLooper() {
        return looper;
    }

    public boolean isDefault() {
        // This is true only when no retry policy exists or the policy is at its defaults, and
        // retryCount is still zero.
        if ((retryPolicy == null || retryPolicy.isDefault()) && getRetryCount() == 0) {
            return true;
        }
        return false;
    }

    public Parser<T> getParser() {
        return parser;
    }

    public boolean getAllowNetwork() {
        return allowNetwork;
    }

    public boolean getReportLocalAddress() {
        return reportLocalAddress;
    }

    public boolean getCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * An InputStream response class makes build force ONLY_NET and makes parseNetworkResponse hand
     * back the raw stream unparsed.
     */
    public boolean isStreamResponse() {
        return responseClass == InputStream.class;
    }

    /**
     * An empty or null url drops the request with only a warning, so the listener is never called
     * and nothing is stored.
     */
    public void enqueue(Listener<T> listener) {
        if (TextUtils.isEmpty(url)) {
            DebugLog.warn("request url is empty, so discard this request");
            return;
        }
        this.callback = listener;
        tracer.start(getUrl());
        HttpManager.getInstance().sendRequest(this);
    }

    /**
     * Returns null for an empty url; otherwise the result is always non-null. A non-success
     * HttpResponse becomes an error carrying its status code and cache key, a thrown
     * RequestException gets status -1, and any other exception is wrapped in a RequestException
     * with status -1.
     */
    public Response<T> execute() {
        if (TextUtils.isEmpty(url)) {
            DebugLog.warn("request url is empty, so discard this request");
            return null;
        }
        // Markers are switched on for synchronous calls, so execute traces even when enqueue would
        // not.
        tracer.setEnabled(true);
        tracer.start(getUrl());
        Response<T> oResponse = null;
        try {
            HttpResponse hr = HttpManager.getInstance().executeRequest(this);
            if (hr.isSuccess()) {
                oResponse = parseNetworkResponse(hr);
            } else {
                oResponse = Response.errorWithCacheKey(new RequestException(hr, "error " + hr.statusCode), hr.statusCode, hr.cacheKey);
            }
        } catch (RequestException e) {
            oResponse = Response.error(e, -1);
        } catch (Exception e1) {
            oResponse = Response.error(new RequestException(e1), -1);
        }
        // Every error handler runs after the outcome is fixed. It gets the response on success and
        // only the error otherwise. oResponse is non-null here because every branch above assigns
        // it.
        ArrayList<ErrorHandler> errorHandlers = HttpManager.getInstance().getErrorHandlers();
        if (errorHandlers != null) {
            for (ErrorHandler errorHandler : errorHandlers) {
                if (oResponse.error == null) {
                    errorHandler.onError(this, oResponse, null);
                } else {
                    errorHandler.onError(this, null, oResponse.error);
                }
            }
        }
        return oResponse;
    }

    public Method getMethod() {
        return method;
    }

    public int getHostHash() {
        return hostHash;
    }

    /**
     * Package-private; requests are made through Builder.build, which may first force ONLY_NET for
     * streams.
     */
    Request(Builder<T> builder, Class<T> clazz) {
        extraTag = "";
        module = "";
        method = builder.method;
        url = builder.url;
        cacheMode = builder.cacheMode;
        retryPolicy = builder.retryPolicy;
        originUrl = builder.originUrl;
        // Hash of the url's host, or 0 when the url is empty or has no host.
        hostHash = hostHash(url);
        priority = builder.priority;
        headers = builder.headers;
        responseClass = clazz;
        cacheKey = builder.cacheKey;
        cacheExpiry = builder.cacheExpiry;
        shouldCache = builder.shouldCache;
        looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        statisticsIgnored = false;
        cacheEnabled = builder.cacheEnabled;
        allowNetwork = builder.allowNetwork;
        reportLocalAddress = builder.reportLocalAddress;
        parser = builder.parser;
        params = builder.params;
        cancelPolicy = builder.cancelPolicy;
        threadPriority = 0;
        // addHeader never overwrites, so a Connection header already present in the Builder's
        // headers wins over the keepAlive setting.
        addHeader("Connection", builder.keepAlive ? "Keep-Alive" : "close");
        hostMapper = builder.hostMapper;
        hostProvider = builder.hostProvider;
        requestBody = builder.body;
        CompletionListener completionListener = null;
        // The completion listener is optional; without a provider the recorder gets null.
        if (HttpManager.getInstance().getListenerProvider() != null) {
            completionListener = HttpManager.getInstance().getListenerProvider().getListener();
        }
        tracker = new StatisticsRecorder(this, completionListener, HttpManager.getInstance().isEnabled());
    }

    /**
     * Collects settings for one Request; defaults are GET, ONLY_NET, NORMAL priority, a fresh
     * RetryPolicy, keep-alive on, network allowed and cache disabled.
     */
    public static class Builder<T> {
        private String url;
        private Method method;
        private CacheMode cacheMode;
        private String cacheKey;
        private long cacheExpiry;
        private RetryPolicy retryPolicy;
        private Priority priority;
        private String originUrl;
        private Map<String, String> headers;
        private Map<String, String> params;
        private boolean shouldCache;
        private Parser<T> parser;
        private boolean cacheEnabled = false;
        private boolean allowNetwork = true;
        private boolean reportLocalAddress = false;
        private CancelPolicy cancelPolicy = CancelPolicy.DEFAULT;
        private boolean keepAlive = true;
        private HostMapper hostMapper = null;
        private HostProvider hostProvider = null;
        private Body body = null;

        private String encoding = "UTF-8";

        /**
         * headers starts as a small mutable map because the Request constructor adds the
         * Connection header to it.
         */
        public Builder() {
            //默认禁用缓存
            method = Method.GET;
            cacheMode = CacheMode.ONLY_NET;
            shouldCache = false;
            retryPolicy = new RetryPolicy();
            priority = Priority.NORMAL;
            headers = new HashMap<String, String>(3);
            originUrl = "";
        }

        /**
         * A null or empty url throws when DebugLog.DEBUG is set; otherwise it is stored as given
         * with a warning and none of the rewriting below applies.
         */
        public Builder<T> setUrl(String url) {
            if (url == null) {
                if (DebugLog.DEBUG) {
                    throw new NullPointerException("url==null");
                } else {
                    DebugLog.warn("url==null");
                    this.url = url;
                    return this;
                }
            } else if (url.length() == 0) {
                if (DebugLog.DEBUG) {
                    throw new IllegalArgumentException("url length==0");
                } else {
                    DebugLog.warn("url length==0");
                    this.url = url;
                    return this;
                }
            }

            if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                url = "http:" + url.substring(3);
            } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                url = "https:" + url.substring(4);
            }
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            this.url = url;

            // Only the first non-empty url is kept as originUrl; calling setUrl again does not
            // replace it.
            if (TextUtils.isEmpty(originUrl)) {
                originUrl = url;
            }
            return this;
        }

        public Builder<T> setMethod(Method method) {
            this.method = method;
            return this;
        }

        /**
         * ONLY_NET overrides the given key and expiry with "" and 0, so setCacheMode(ONLY_NET,
         * "k", 60) leaves nothing to cache under.
         */
        public Builder<T> setCacheMode(CacheMode cacheMode, String cacheKey, long cacheExpiry) {
            this.cacheMode = cacheMode;
            this.cacheExpiry = cacheExpiry;
            this.cacheKey = cacheKey;
            if (this.cacheMode == CacheMode.ONLY_NET) {
                this.cacheExpiry = 0;
                this.cacheKey = "";
            }
            return this;
        }

        /**
         * Does nothing when retryPolicy is null.
         */
        public Builder<T> setRetries(int retries) {
            if (retryPolicy != null) {
                retryPolicy.setMaxRetries(retries);
            }
            return this;
        }

        public Builder<T> setRetryEnabled(boolean enabled) {
            if (retryPolicy != null) {
                retryPolicy.setRetryEnabled(enabled);
            }
            return this;
        }

        /**
         * Only values above zero are applied; 0 or a negative value keeps the policy's current
         * timeout for that phase.
         */
        public Builder<T> setTimeouts(int connectTimeout, int readTimeout, int writeTimeout) {
            if (connectTimeout > 0) {
                retryPolicy.setConnectTimeout(connectTimeout);
            }
            if (readTimeout > 0) {
                retryPolicy.setReadTimeout(readTimeout);
            }
            if (writeTimeout > 0) {
                retryPolicy.setWriteTimeout(writeTimeout);
            }
            return this;
        }

        public Builder<T> setParser(Parser<T> parser) {
            this.parser = parser;
            return this;
        }

        public Builder<T> enableCache() {
            cacheEnabled = true;
            return this;
        }

        public Builder<T> disableNetwork() {
            allowNetwork = false;
            return this;
        }

        public Builder<T> setReportLocalAddress() {
            reportLocalAddress = true;
            return this;
        }

        public Builder<T> setHostMapper(HostMapper hostMapper) {
            this.hostMapper = hostMapper;
            return this;
        }

        public Builder<T> setBody(Body body) {
            this.body = body;
            return this;
        }

        /**
         * A null map is ignored, so it cannot clear params set earlier.
         */
        public Builder<T> setParams(Map<String, String> params) {
            if (params != null) {
                this.params = params;
            }
            return this;
        }

        /**
         * A null map is ignored; a non-null map replaces the default map, and the Request later
         * adds the Connection header into it.
         */
        public Builder<T> setHeaders(Map<String, String> headers) {
            if (headers != null) {
                this.headers = headers;
            }
            return this;
        }

        /**
         * A stream response cannot be cached, so InputStream forces ONLY_NET, which also clears
         * cacheKey and cacheExpiry.
         */
        public Request<T> build(Class<T> clazz) {
            if (clazz == InputStream.class) {
                setCacheMode(CacheMode.ONLY_NET, "", 0);
            }
            return new Request<T>(this, clazz);
        }
    }

    /**
     * Records the tag with the current thread's id only while marker logging is enabled.
     */
    public void addMarker(String tag) {
        if (DebugLog.MarkerLog.ENABLED) {
            tracer.add(tag, Thread.currentThread().getId());
        }
    }

    /**
     * Empty keys or values are dropped and an existing key is never replaced, so the first value
     * set for a header wins.
     */
    public void addHeader(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && headers.get(key) == null) {
            headers.put(key, value);
        }
    }

    public void setStatisticsIgnored(boolean ignored) {
        this.statisticsIgnored = ignored;
    }

    public boolean isStatisticsIgnored() {
        return statisticsIgnored;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /**
     * Package-private; set from within this package before sending.
     */
    void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public int getThreadPriority() {
        return threadPriority;
    }

    /**
     * Notifies the finish listener that this request has finished (successfully or with error).
     * Also dumps all events from this request's event log; for debugging.
     */
    public void finish(final String tag) {
        // The finish listener is notified before any marker logging and regardless of whether
        // logging is on.
        if (listener != null) {
            listener.onFinish(this);
        }
        if (DebugLog.MarkerLog.ENABLED) {
            // The thread id is taken here, before posting, so the final marker names the thread
            // that finished the request rather than the main thread.
            final long threadId = Thread.currentThread().getId();
            // Off the main thread the marker log is completed on the main thread via a posted
            // Runnable, and the method returns without logging here.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        addMarker(getStatisticsText());
                        tracer.add(tag, threadId);
                        tracer.finish(Request.this.toString());
                    }
                });
                return;
            }
            addMarker(getStatisticsText());
            tracer.add(tag, threadId);
            tracer.finish(this.toString());
        }
    }

    public void setListener(FinishListener listener) {
        this.listener = listener;
    }

    public final void setSequence(int seq) {
        sequence = seq;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Empty or null values are ignored; the host hash from construction is not updated.
     */
    public void setUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
        }
    }

    /**
     * Never returns null, so callers can test emptiness directly.
     */
    public String getCacheKey() {
        return cacheKey == null ? "" : cacheKey;
    }

    public long getCacheExpiry() {
        return cacheExpiry;
    }

    public Cache.CacheEntry getCacheEntry() {
        return cacheEntry;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getBodyCharset() {
        return requestBody != null ? requestBody.getCharset() : null;
    }

    /**
     * Reads only requestBody, so before getBody has built a FormBody from params this still
     * returns the form-urlencoded default.
     */
    public String getBodyType() {
        if (requestBody == null) {
            return "application/x-www-form-urlencoded; charset=UTF-8";
        }
        return requestBody.getContentTypeHeader();
    }

    /**
     * A Body set on the Builder takes precedence; otherwise non-empty params become a FormBody
     * that is stored and reused on later calls. With neither, null is returned.
     */
    public Body getBody() {
        if (requestBody != null) {
            return requestBody;
        }
        if (params != null && params.size() > 0) {
            requestBody = new FormBody(params);
            return requestBody;
        }

        return requestBody;
    }

    /**
     * Each key and value is URL-encoded with the given charset and every pair is followed by '&',
     * so {a=1} yields "a=1&". An unsupported charset name surfaces as a RuntimeException.
     */
    public byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    /**
     * Returns true if this request has response to be cached.
     */
    public final boolean isCacheable() {
        // Both the mode and a non-empty key are required; CACHE_AND_NET with key "" is not
        // cacheable.
        return (cacheMode == CacheMode.ONLY_CACHE || cacheMode == CacheMode.CACHE_AND_NET)
                && !TextUtils.isEmpty(cacheKey);
    }

    /**
     * return the cache mode of request.
     */
    public final CacheMode getCacheMode() {
        return cacheMode;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Returns the {@link Priority} of this request; {@link Priority#NORMAL} by default.
     */
    public Priority getPriority() {
        return priority;
    }

    /**
     * Reads straight from retryPolicy, which the Builder always creates.
     */
    public final int getMaxRetries() {
        return retryPolicy.getMaxRetries();
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public CancelPolicy getCancelPolicy() {
        return cancelPolicy;
    }

    /**
     * Mark this request as abort.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * Returns true if this request has been aborted.
     */
    public boolean isAborted() {
        return aborted;
    }

    /**
     * Parses the raw network response into a {@link Response}.
     * @param hr Raw data from the network
     * @return The parsed response
     */
    @SuppressWarnings("unchecked")
    public Response<T> parseNetworkResponse(HttpResponse hr) throws Exception {
        // Stream responses skip parsing: the InputStream is passed through as the result, so the
        // caller owns reading and closing it.
        if (isStreamResponse()) {
            return Response.success((T) hr.inputStream, ResponseUtils.parseCacheEntry(hr), hr.statusCode, hr.networkTimeMs,
                        hr.cacheTimestamp, hr.etag, hr.lastModified, hr.cacheKey);
        }
        T result = null;
        // An explicit parser is used first; a StringParser gets the decoded text, any other parser
        // gets the raw bytes, each with the charset from the response headers.
        if (parser != null) {
            if (isStringOrJson()) {
                result = (T) ((StringParser) parser).parse(hr.text, ResponseUtils.parseCharset(hr.headers));
            } else {
                result = parser.parse(hr.bytes, ResponseUtils.parseCharset(hr.headers));
            }
        } else {
            // Without a parser, HttpManager supplies a converter for responseClass, and the text
            // path is used only when the result is String or JSONObject and that converter is a
            // StringParser.
            Parser<T> converter = HttpManager.getInstance().findConverter(null, responseClass);
            if (isStringOrJson() && converter instanceof StringParser) {
                result = (T) ((StringParser) converter).parse(hr.text, ResponseUtils.parseCharset(hr.headers));
            } else {
                result = converter.parse(hr.bytes, ResponseUtils.parseCharset(hr.headers));
            }
        }
        return Response.success(result, ResponseUtils.parseCacheEntry(hr), hr.statusCode, hr.networkTimeMs,
                    hr.cacheTimestamp, hr.etag, hr.lastModified, hr.cacheKey);
    }

    /**
     * Hands the error to HttpManager for callback dispatch and returns the same instance so
     * callers can throw it in one statement.
     */
    public RequestException notifyError(RequestException error) {
        HttpManager.getInstance().notifyCallback(this, error);
        return error;
    }

    /**
     * A 5xx answer is retried only while the retry policy allows retries.
     */
    public boolean shouldRetryServerErrors() {
        return retryPolicy != null && retryPolicy.isRetryEnabled();
    }

    public boolean getShouldCache() {
        return shouldCache;
    }

    /**
     * Error handlers are called with the response and a null error even when the response is null;
     * the listener is skipped when the response is null. AbstractListener and HeaderListener get
     * the whole Response, other listeners only its result, and any exception a listener throws is
     * printed and swallowed.
     */
    @SuppressWarnings("unchecked")
    public void deliverResponse(Response<T> response) {
        // Error handlers see every delivered response, even when no callback is set.
        ArrayList<ErrorHandler> errorHandlers = HttpManager.getInstance().getErrorHandlers();
        if (errorHandlers != null) {
            for (ErrorHandler errorHandler : errorHandlers) {
                errorHandler.onError(this, response, null);
            }
        }
        if (callback != null && response != null) {
            try {
                if (callback instanceof AbstractListener) {
                    ((AbstractListener) callback).onResponse(response);
                } else if (callback instanceof HeaderListener) {
                    ((HeaderListener) callback).onResponse(response);
                } else {
                    callback.onSuccess(response.result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handlers run before the listener. Unlike deliverResponse, an exception thrown by the
     * listener's onError is not caught here.
     */
    public void deliverError(RequestException error) {
        ArrayList<ErrorHandler> errorHandlers = HttpManager.getInstance().getErrorHandlers();
        if (errorHandlers != null) {
            for (ErrorHandler errorHandler : errorHandlers) {
                errorHandler.onError(this, null, error);
            }
        }
        if (callback != null) {
            callback.onError(error);
        }
    }

    public HostMapper getHostMapper() {
        return hostMapper;
    }

    public HostProvider getHostProvider() {
        return hostProvider;
    }

    public boolean isStringOrJson() {
        // True for an explicit StringParser, or with no parser when the response class is String
        // or JSONObject; a non-string parser for String does not count.
        return (parser != null && parser instanceof StringParser)
            || (parser == null && (responseClass == String.class || responseClass == JSONObject.class));
    }

    public void setStatistics(HttpStatistics statistics) {
        this.statistics = statistics;
    }

    public HttpStatistics getStatistics() {
        return statistics;
    }

    /**
     * Returns "" when no statistics are attached, so marker logging never sees null.
     */
    public String getStatisticsText() {
        if (statistics != null) {
            return statistics.toString();
        }
        return "";
    }

    /**
     * Returns the statistics' followUp array, or null when no statistics are attached.
     */
    public JSONArray getJsonArray() {
        if (statistics != null) {
            return statistics.followUp;
        }
        return null;
    }

    public StatisticsRecorder getTracker() {
        return tracker;
    }

    public int getSequence() {
        // An unset sequence reads as 0 here, though compareByPriority uses the field directly.
        return sequence == null ? 0 : sequence;
    }

    /**
     * 设置 error TAG.
     */
    public void setErrorTag(int tag) {
        this.errorTag = tag;
    }

    /**
     * Our comparator sorts from high to low priority, and secondarily by
     * sequence number to provide FIFO ordering.
     */
    public int compareByPriority(Request<T> other) {
        // Equal priorities subtract sequences, so 5 against 9 gives -4 and the older request goes
        // first. Different priorities subtract ordinals the other way round: HIGH (2) against
        // NORMAL (1) gives 1 - 2 = -1, putting HIGH first.
        Priority left = this.getPriority();
        Priority right = other.getPriority();

        // High-priority requests are "lesser" so they are sorted to the front.
        // Equal priorities are sorted by sequence number to provide FIFO ordering.
        return left == right ?
                this.sequence - other.sequence :
                right.ordinal() - left.ordinal();
    }

    @Override
    public String toString() {
        // This calls isDefault, so the output depends on the retry policy.
        return "mCanceled:" + (canceled ? "[YES] " : "[NO] ") + " url:" + getUrl() + " priority:" + getPriority() +
                " seqence:" + sequence + " module:" + module +
                " method:" + method.name() + " isDefault:" + isDefault();
    }

    /**
     * Uses the host's String.hashCode; an empty url or one whose parsed Uri has no host yields 0.
     */
    private static int hostHash(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String host = uri.getHost();
                if (host != null) {
                    return host.hashCode();
                }
            }
        }
        return 0;
    }
}
