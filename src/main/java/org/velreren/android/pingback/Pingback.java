/*
 * Holds one pingback event: its target url, parameter map, send timing (delayed or immediate),
 * request method, retry settings and signature, set through chained setters. Instances come from a
 * synchronized pool of ten through obtain or obtainDelayed. There init stamps a creation time and
 * a random UUID, and recycle clears the object with resetFields and returns it to the pool. Before
 * sending, applyParams fills in common, default and global parameters, each stage at most once,
 * and send hands the object to the manager chosen by configKey. Url parts and the signature are
 * computed lazily and cached until resetState clears them.
 */
package org.velreren.android.pingback;

import android.text.TextUtils;

import androidx.core.util.Pools;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.utils.StringUtils;
import org.velreren.android.pingback.processor.GlobalParams;
import org.velreren.android.pingback.processor.PingbackProcessor;
import org.velreren.android.pingback.utils.PingbackStringUtils;

/**
 * 客户端行为点数据。
 */
public final class Pingback implements Serializable {
    private String url;
    private boolean cacheable;

    // 发送时机策略 0: 延迟发送, 1: 立即发送；合并策略 2: 合并
    private int timingPolicy = 2;
    /**
     * isMerge is true only for 2, which obtainPooled and resetFields both set.
     */
    private int mergePolicy = 0;

    // 0: GET, 1: POST
    private int reqMethod;

    private Map<String, String> params;

    private transient String configKey;
    private long id = -1;

    private long createAt;
    private long delay;
    private long delayTargetTime = 0;

    // control flags
    private boolean globalParamsEnabled;
    private boolean guaranteed;
    private boolean addDefaultParams;

    /**
     * -1 means no retry is configured. A value of 0 or more counts the retries made so far, and is
     * set by setGuaranteed, setRetry, retryIfNeeded and incrementRetry.
     */
    private int retryCount;
    /**
     * Retry limit asked for through setRetry, capped at 10.
     */
    private int retryRequested;

    private int retryAttempt = 0;
    private String signature;

    private String cacheKey;
    private transient String[] signatureKeys;

    private String tag;
    /**
     * True only between obtainPooled and recycle. Being transient, it reads back as false after
     * deserialization, so such a copy is never returned to the pool.
     */
    private transient boolean pooled = false;
    private transient long timestamp = 0;

    private transient PingbackApi pingbackApi;
    private transient PingbackProcessor processor;
    private transient IBridge bridge;
    private boolean needsCommonParams;

    private boolean replaced;
    private boolean locked;
    private boolean dataReady;

    /**
     * A fresh random value from each init. uuidString caches its text form.
     */
    private UUID uuid;
    private String uuidString;
    /**
     * baseUrl and urlParams are filled together by ensureUrlParts. originalUrl keeps the url as it
     * was before replaceUrl.
     */
    private String baseUrl;


    private Map<String, String> urlParams;
    private String originalUrl;
    /**
     * These three flags let applyParams run each stage at most once per use. resetState clears
     * them.
     */
    private boolean commonParamsApplied;
    private boolean needsCommonApplied;
    private boolean globalParamsApplied;

    /**
     * Leaves url and uuid null and createAt at -1, unlike pooled objects, which go through init.
     */
    protected Pingback() {
        resetFields();
        resetState();
    }

    private Pingback(String url, Map<String, String> params, int timingPolicy, int mergePolicy, int reqMethod, boolean addDefaultParams) {
        init(url, params, timingPolicy, mergePolicy, reqMethod, addDefaultParams);
    }

    private static int defaultReqMethod() {
        return 0;
    }

    // Pingback 对象池
    private static final Pools.Pool<Pingback> pool = new Pools.SynchronizedPool<Pingback>(10);

    /**
     * 从对象池获取一个立即发送的Pingback对象，默认增加通用参数
     *
     * @return Pingback
     */
    public static Pingback obtain() {
        return obtainPooled(1);
    }

    /**
     * 获取一个延迟发送的Pingback对象
     */
    public static Pingback obtainDelayed(long delayMillis) {
        return obtainPooled(0)
                .setDelay(delayMillis);
    }

    /**
     * Reuses a free pooled object or builds a new one. Either way init runs with timing policy 1
     * (immediate) or 0 (delayed), merge policy 2, GET and default params on.
     */
    private static Pingback obtainPooled(int timingPolicy) {
        Pingback p = pool.acquire();
        if (p == null) {
            // 池中没有可用对象时新建
            p = new Pingback(null, null, timingPolicy, 2, defaultReqMethod(), true);
        } else {
            p.init(null, null, timingPolicy, 2, defaultReqMethod(), true);
        }
        // Set after init, because init calls resetState, which clears pooled.
        p.pooled = true;
        return p;
    }

    /**
     * Only pooled objects go back to the pool. resetFields also clears pooled, so a second recycle
     * returns at the top. The pool throws IllegalStateException for an object it already holds,
     * and that is swallowed here.
     */
    public void recycle() {
        if (!pooled) {
            return;
        }

        resetFields();
        try {
            pool.release(this);
        } catch (IllegalStateException ignored) {
            // do nothing here
        }
    }

    /**
     * Stamps createAt and a new UUID, then clears all per-send state. checkConfig only logs.
     */
    private void init(String url, Map<String, String> params, int timingPolicy, int mergePolicy, int reqMethod, boolean addDefaultParams) {
        this.url = url;
        this.params = params;

        this.timingPolicy = timingPolicy;
        this.mergePolicy = mergePolicy;

        this.reqMethod = reqMethod;
        this.addDefaultParams = addDefaultParams;

        this.createAt = System.currentTimeMillis();
        this.uuid = UUID.randomUUID();

        resetState();
        checkConfig();
    }

    /**
     * Unlike init, it sets createAt to -1 and uuid and its text to null.
     */
    private void resetFields() {
        this.url = null;
        this.params = null;
        this.timingPolicy = 2;
        this.mergePolicy = 2;

        this.reqMethod = defaultReqMethod();
        this.addDefaultParams = true;

        this.createAt = -1;
        this.uuid = null;
        this.uuidString = null;

        resetState();
    }

    /**
     * Clears everything init does not take as an argument: the url caches, the signature, the
     * applied flags, the id (back to -1) and the retry state. globalParamsEnabled goes back to
     * true.
     */
    private void resetState() {
        this.delay = 0;
        this.retryCount = -1;
        this.guaranteed = false;
        this.locked = false;
        this.retryRequested = 0;
        this.delayTargetTime = 0;
        this.dataReady = false;

        this.urlParams = null;
        this.baseUrl = null;
        this.originalUrl = null;
        this.tag = null;
        this.signature = null;
        this.signatureKeys = null;
        this.cacheable = false;
        this.cacheKey = null;
        this.replaced = false;
        this.configKey = null;
        this.pingbackApi = null;
        this.processor = null;
        this.bridge = null;
        this.needsCommonParams = false;
        this.globalParamsEnabled = true;
        this.pooled = false;
        this.timestamp = -1;

        this.id = -1;

        this.commonParamsApplied = false;
        this.needsCommonApplied = false;
        this.globalParamsApplied = false;

        this.retryAttempt = 0;
    }

    /**
     * 设置pingback的链接
     *
     * @param url
     */
    public Pingback setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * 设置HTTP的执行方式为GET
     */
    public Pingback setGetMethod() {
        this.reqMethod = 0;
        return this;
    }

    /**
     * 设置HTTP的执行方式为POST
     */
    public Pingback setPostMethod() {
        this.reqMethod = 1;
        return this;
    }

    /**
     * 获取目前的url地址
     */
    public final String getUrl() {
        // An empty url is replaced by the router's default and stored, so later calls and
        // ensureUrlParts see the default.
        if (StringUtils.isEmpty(url)) {
            url = PingbackRouter.getInstance().getDefaultUrl();
        }
        return url;
    }

    /**
     * 获取已设置的参数
     * <p>
     * 返回的参数对象可以进行修改
     */
    public final Map<String, String> getParams() {
        // Creates an empty insertion-ordered map when none is set, so callers may add to the
        // returned map directly.
        ensureParams();
        return params;
    }

    /**
     * 为这个Pingback补全通用参数和全局参数
     */
    public final void applyParams() {
        // Each stage is guarded by its applied flag, so a repeated call does not apply parameters
        // twice. A handler set through setParamsHandler wins over the registry lookup. The flag is
        // set even when no handler is found.
        if (addDefaultParams && !commonParamsApplied) {
            if (processor != null) {
                processor.process(this);
            } else {
                PingbackProcessor handler = PingbackRouter.getInstance().selectProcessor(getUrl());
                if (handler != null) {
                    handler.process(this);
                } else {
                    PingbackLog.warn("PingbackManager.PingbackClass", "No common parameters registered for url: ", getUrl());
                }
            }
            commonParamsApplied = true;
        }

        // Runs the router's default processor whenever needsCommonParams is set, independently of
        // addDefaultParams and the stage above.
        if (needsCommonParams && !needsCommonApplied) {
            ensureParams();
            PingbackProcessor impl = PingbackRouter.getInstance().getDefaultProcessor();
            if (impl != null) {
                impl.process(this);
            }
            needsCommonApplied = true;
        }

        // 加上全局通用参数
        if (globalParamsEnabled && !globalParamsApplied) {
            // runtime info always first
            GlobalParams.ParamStore runtimeParams = getManager().getRuntimeInfo();
            if (runtimeParams != null) {
                runtimeParams.applyTo(this);
            }

            GlobalParams.applyParams(this);
            globalParamsApplied = true;
        }

        // Reads the raw url field, so an empty url skips this step even though getUrl would supply
        // a default. stime is the creation time in milliseconds, added only when neither the url
        // nor params already carry it.
        if (!TextUtils.isEmpty(url) && !url.contains("stime=")) {
            addParamIfAbsent("stime", String.valueOf(createAt));
        }
    }

    /**
     * 单独添加一个参数key
     *
     * @param key   参数key
     * @param value 参数值
     */
    public Pingback addParam(String key, String value) {
        // A null value is dropped instead of stored, and an existing key is overwritten.
        ensureParams();
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    public Pingback addParamIfAbsent(String key, String value) {
        // Checks only an existing map. When params is null, addParam creates one and adds the
        // pair.
        final Map<String, String> params = this.params;
        if (params != null && params.containsKey(key)) {
            return this;
        }
        return addParam(key, value);
    }

    /**
     * 添加参数列表
     *
     * @param paramsToAdd 要添加的参数列表
     */
    public Pingback addParams(final Map<String, String> paramsToAdd) {
        if (paramsToAdd == null || paramsToAdd.isEmpty()) {
            return this;
        }

        // The new map is sized to the incoming one, and putAll overwrites keys already present.
        if (params == null) {
            params = new LinkedHashMap<String, String>(paramsToAdd.size());
        }

        params.putAll(paramsToAdd);
        return this;
    }

    private void ensureParams() {
        if (params == null) {
            params = new LinkedHashMap<String, String>();
        }
    }

    /**
     * 设置发起的pingback是敏感的
     *
     * @param guaranteed true 为敏感信息，否则为普通pingback
     * @see #setRetry(int)
     */
    public Pingback setGuaranteed(boolean guaranteed) {
        this.guaranteed = guaranteed;
        // Guaranteed sets retryCount to 0, which blocks later setRetry calls. Clearing it sets -1,
        // even when setRetry ran earlier.
        this.retryCount = guaranteed ? 0 : -1;
        return this;
    }

    /**
     * 设置Pingback为延迟发送，延迟小于1秒时改为立即发送
     *
     * @param delay 延迟发送间隔，单位：毫秒
     */
    public Pingback setDelay(long delay) {
        // setDelay(500) makes the pingback immediate with delay 0, while setDelay(1500) keeps 1500
        // ms and switches to delayed.
        if (delay >= 1000) {
            this.delay = delay;
            timingPolicy = 0;
            PingbackLog.info("PingbackManager.PingbackClass", "Set delay: ", delay, " ms");
        } else {
            this.delay = 0;
            this.delayTargetTime = 0;
            timingPolicy = 1;
        }
        return this;
    }

    public Pingback setDelaySeconds(long seconds) {
        // Multiplies by 1000, so setDelaySeconds(0) ends up as immediate sending.
        return setDelay(seconds * 1000L);
    }

    /**
     * 设置Pingback是否应用通用参数。
     *
     * @param addDefaultParams 是否需要增加通用参数
     */
    public Pingback setAddDefaultParams(boolean addDefaultParams) {
        this.addDefaultParams = addDefaultParams;
        return this;
    }

    public boolean isNeedsCommonParams() {
        return this.needsCommonParams;
    }

    /***
     * 设置Pingback重试默认参数
     */
    public Pingback withRetry() {
        return setRetry(3);
    }

    /**
     * 查询时候需要重试，或者敏感行为
     *
     * @return true 敏感请求或者设置了重试次数
     */
    boolean hasRetry() {
        return retryRequested != 0 || guaranteed;
    }

    public Pingback setRetry(int maxRetryCount) {
        // 0: 需要重试 -1:表示不需要重试
        if (retryCount >= 0) {
            return this;
        }
        this.retryRequested = Math.min(maxRetryCount, 10);
        this.retryCount = 0;

        return this;
    }

    /**
     * A delayed pingback gets an absolute target of now plus delay, for example now + 1500 ms. An
     * immediate one gets 0. The result is stored, so call again after the delay changes.
     */
    long computeDelayTarget() {
        if (timingPolicy == 0) {
            this.delayTargetTime = System.currentTimeMillis() + delay;
            PingbackLog.verbose("PingbackManager.PingbackClass", "Delay target time updated: ", delayTargetTime);
        } else {
            this.delayTargetTime = 0;
        }
        return this.delayTargetTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    void resetId() {
        this.id = -1;
    }

    public long getId() {
        return id;
    }

    public boolean hasId() {
        // Both 0 and the reset value -1 count as having no id.
        return id > 0;
    }

    /**
     * 对象的发送时机策略。0: 延迟发送, 1: 立即发送
     */
    public int getTimingPolicy() {
        return this.timingPolicy;
    }

    /**
     * 是否使用延时发送的策略
     *
     * @return true 延迟发送，false 即时发送
     */
    public boolean isDelayed() {
        return timingPolicy == 0;
    }

    /**
     * 使用POST方式发送数据
     *
     * @return true 使用POST方式，false 使用GET方式
     */
    public boolean isPost() {
        return reqMethod == 1;
    }

    public boolean isMerge() {
        return mergePolicy == 2;
    }

    /**
     * 获取计算好的延迟时间
     *
     * @return 延迟发送时间
     */
    public long getDelayTargetTime() {
        return delayTargetTime;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryRequested() {
        return retryRequested;
    }

    public long getDelay() {
        return delay;
    }

    public boolean isAddDefaultParams() {
        return addDefaultParams;
    }

    public boolean isGuaranteed() {
        return guaranteed;
    }

    /**
     * Splits the url once at its first '?', so "a/p?x=1" gives baseUrl "a/p" and query "x=1". The
     * parts are reused while baseUrl is non-null, so a later setUrl does not refresh them. Only
     * resetState and replaceUrl change them.
     */
    private void ensureUrlParts() {
        if (baseUrl == null) {
            String url = getUrl();
            String query;
            int queryIndex = url.indexOf('?');
            if (queryIndex < 0) {
                this.baseUrl = url;
                query = null;
            } else {
                final String[] parts = url.split("\\?", 2);
                this.baseUrl = parts[0];
                query = parts[1];
            }

            this.urlParams = PingbackStringUtils.parseQueryParams(query);
        }
    }

    public final String getBaseUrl() {
        ensureUrlParts();
        return this.baseUrl;
    }

    public final String getMsgPath() {
        ensureUrlParts();
        // Strips the fixed stats host prefix from baseUrl and returns "" for any other host.
        return this.baseUrl != null && this.baseUrl.startsWith("http://stats.example") ? this.baseUrl.replace("http://stats.example/", "") : "";
    }

    public final String getMsgPathWithUrl() {
        ensureUrlParts();
        // Prefers originalUrl, set by replaceUrl, so it reports the path from before the
        // replacement. That value still carries its query string.
        String url = this.originalUrl;
        if (TextUtils.isEmpty(url)) {
            url = this.baseUrl;
        }
        return url != null && url.startsWith("http://stats.example") ? url.replace("http://stats.example/", "") : "";
    }

    public final Map<String, String> getUrlParams() {
        ensureUrlParts();
        return this.urlParams;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Pingback{");
        sb.append("uuid=");
        sb.append(getUuidString());
        sb.append(", id=");
        sb.append(id);
        sb.append(", createAt=");
        sb.append(createAt);
        sb.append(", mTimingPolicy=");
        sb.append(timingPolicy);
        sb.append(", mMergePolicy=");
        sb.append(isMerge() ? "MERGE" : "NONE");
        sb.append(", mReqMethod=");
        sb.append(reqMethod == 0 ? "GET" : "POST");
        sb.append(", mAddDefaultParams=");
        sb.append(addDefaultParams);
        sb.append(", mSignature=");
        sb.append(signature);
        // Guaranteed pingbacks and those with 10 requested retries both show as guaranteed. Others
        // show retries done over retries requested, or disabled when none were requested.
        if (retryRequested >= 10 || isGuaranteed()) {
            sb.append(", Retry=[Guaranteed], Requested=");
            sb.append(retryRequested);
        } else if (retryRequested > 0) {
            sb.append(", Retry=");
            sb.append(retryCount);
            sb.append("/");
            sb.append(retryRequested);
        } else {
            sb.append(", Retry=[DISABLED]");
        }

        sb.append(", mParams=");
        sb.append(params);

        sb.append(", mUrl=");
        sb.append(url);

        sb.append('}');
        return sb.toString();
    }

    private void checkConfig() {
        // Runs only when logging is on, and only logs. It never changes the configuration.
        if (!PingbackLog.isEnabled()) {
            return;
        }

        if (!TextUtils.isEmpty(url) && url.indexOf('?') >= 0) {
            if (reqMethod == 0) {
                PingbackLog.info("PingbackManager.PingbackClass", "Passing pingback parameters in Url query string! -- ", url);
            } else {
                PingbackLog.warn("PingbackManager.PingbackClass", "Passing pingback parameters in Url query string while Posting -- ", url);
            }
        }

        if (delay > 0 && timingPolicy != 0) {
            PingbackLog.verbose("PingbackManager.PingbackClass", new RuntimeException("Invalid Pingback config: Set a delay time but mSendPolicy is not DELAY!"));
        }
    }

    /**
     * 获取时间戳，当Pingback创建的时候
     *
     * @return 创建的时间
     */
    public long getCreateTime() {
        return this.createAt;
    }

    /**
     * 标记当前Pingback的key字段定义，请先使用 {@link #addParam(String, String)} 来设置这些参数。
     *
     * @param keys 签名时候需要计算的参数key列表
     */
    public Pingback setSignatureKeys(String[] keys) {
        this.signatureKeys = keys;
        return this;
    }

    /**
     * 获取该pingback的签名值，一般通过 {@link #setSignatureKeys(String[])} 来计算。
     */
    public String getSignature() {
        // Computed on the first call and cached, so keys or params changed afterwards leave it as
        // it was until resetState.
        if (signature == null) {
            signature = buildSignature();
        }
        return signature;
    }

    /**
     * 获取这个Pingback的用途标识
     *
     * @return 标识符
     */
    public String getTag() {
        return tag;
    }

    /**
     * 设置这个Pingback的用途，或者用来具体区分内容。
     *
     * @param tag 标识符
     */
    public Pingback setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public void setUuid(String uuid) {
        this.uuidString = uuid;
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID. The given
        // string is kept unchanged as uuidString.
        this.uuid = UUID.fromString(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUuidString() {
        // uuid is null after resetFields or the no-arg constructor, which gives "".
        if (uuid == null) {
            return "";
        }
        if (uuidString == null) {
            uuidString = uuid.toString();
        }
        return uuidString;
    }

    public int getRetryAttempt() {
        return retryAttempt;
    }

    public void setRetryAttempt(int retryAttempt) {
        this.retryAttempt = retryAttempt;
    }

    public boolean isCacheable() {
        return this.cacheable;
    }

    public Pingback setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    public String getConfigKey() {
        return configKey;
    }

    /**
     * 标明该Pingback发送到对应的Pingback Client的配置key。
     */
    public Pingback setConfigKey(String configKey) {
        this.configKey = configKey;
        return this;
    }

    public boolean isReplaced() {
        return replaced;
    }

    boolean isLocked() {
        return locked;
    }

    public Pingback setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public Pingback setParamsHandler(PingbackProcessor paramsRetriever) {
        this.processor = paramsRetriever;
        return this;
    }

    boolean retryIfNeeded() {
        // Guaranteed pingbacks retry with no limit, and others stop once the next attempt would
        // exceed retryRequested. The delay grows by 10 s per attempt up to 300 s: attempt 1 waits
        // 10 s, attempt 30 waits 300 s, and attempt 40 also waits 300 s. The attempt number is
        // sent as retry_times.
        int temp = retryCount + 1;
        if (isGuaranteed() || temp <= retryRequested) {
            retryCount = temp;
            long delaySeconds = temp * 10L;
            setDelaySeconds(delaySeconds > 300 ? 300 : delaySeconds);
            addParam("retry_times", String.valueOf(temp));
            return true;
        }

        return false;
    }

    /**
     * Counts an attempt and updates retry_times without checking the limit or changing the delay.
     */
    void incrementRetry() {
        retryCount++;
        addParam("retry_times", String.valueOf(retryCount));
    }

    public final PingbackApi getManager() {
        // Resolves the config key and manager on first use and caches them. Both are transient, so
        // a deserialized object resolves them again.
        if (TextUtils.isEmpty(configKey)) {
            configKey = PingbackManager2.getDefaultBizKey();
        }
        if (pingbackApi == null) {
            pingbackApi = PingbackManagerFactory.getManager(configKey);
        }
        return pingbackApi;
    }

    public final void send() {
        getManager().send(this);
    }

    public boolean isDataReady() {
        return dataReady;
    }

    IBridge getBridge() {
        return bridge;
    }

    /**
     * 替换Pingback的目标地址，保留原有的查询串。
     *
     * @param urlToReplace 新地址
     */
    void replaceUrl(String urlToReplace) {
        // Only replacements starting with "http" are used, and the query string is kept: a url
        // ending in "?x=1" keeps "?x=1" after the new address. A rejected replacement only logs a
        // warning when logging is on.
        if (!TextUtils.isEmpty(urlToReplace) && urlToReplace.startsWith("http")) {
            originalUrl = this.url;
            int queryIndex = originalUrl.indexOf('?');
            if (queryIndex > 0) {
                this.url = urlToReplace + this.url.substring(queryIndex);
            } else if (queryIndex < 0) {
                this.url = urlToReplace;
            }
            // Updates the cached base only when it was already computed. urlParams still match,
            // because the query is kept.
            if (this.baseUrl != null) {
                this.baseUrl = urlToReplace;
            }
        } else {
            if (PingbackLog.isEnabled()) {
                PingbackLog.warn("PingbackManager.PingbackClass", "Did not replace url, replacement is: ", urlToReplace);
            }
        }
    }

    /**
     * Joins the value of each signature key with "||", taking it from params first and falling
     * back to the url query. A missing value leaves an empty slot, so keys a, b, c with a=1, b
     * missing and c=3 give "1||||3".
     */
    private String buildSignature() {
        if (signatureKeys == null) {
            return "";
        }

        StringBuilder signBuilder = new StringBuilder();
        Map<String, String> params = getParams();
        Map<String, String> urlParams = getUrlParams();

        for (int i = 0; i < signatureKeys.length; i++) {
            String key = signatureKeys[i];
            String value = params.get(key);
            if (TextUtils.isEmpty(value)) {
                value = urlParams.get(key);
            }

            if (!TextUtils.isEmpty(value)) {
                signBuilder.append(value);
            }
            signBuilder.append("||");
        }

        int total = signBuilder.length();
        // Removes the trailing "||". With no keys the builder is empty and nothing is removed.
        if (total > 1) {
            signBuilder.delete(total - 2, total);
        }

        return signBuilder.toString();
    }

}
