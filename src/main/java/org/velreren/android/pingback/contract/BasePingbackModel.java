/*
 * Base for pingback models: subclasses supply the URL, name, signature values and their own
 * parameters, while callers set send options and extra key-value pairs through chained calls.
 * send() posts a Runnable through PingbackExecutorUtil that builds a Pingback from the flags, the
 * cached signature and the parameters, calls applyParams, then calls reset(). The Runnable reads
 * the model's fields when it runs, not when send() is called. reset() at its end clears the
 * options, the extras and the cached signature.
 */
package org.velreren.android.pingback.contract;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.executor.PingbackExecutorUtil;
import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.utils.PingbackStringUtils;

public abstract class BasePingbackModel {
    /**
     * Created lazily by extraParam and emptied, not dropped, by reset().
     */
    protected Map<String, String> mExtraParams = null;

    private String mSignature = null;

    protected abstract String[] getSignatureValues();

    /**
     * Joins the values with "||", writing nothing for nulls, then trims the trailing separator:
     * {"a", null, "c"} builds "a||||c||" and returns "a||||c". A null or empty array gives an
     * empty string.
     */
    private String buildSignature() {
        String[] values = getSignatureValues();
        if (values != null && values.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                if (value != null) {
                    builder.append(value);
                }
                builder.append("||");
            }
            final int length = builder.length();
            // 去掉末尾的分隔符
            if (length > 1) {
                return builder.delete(length - 2, length).toString();
            } else {
                return builder.toString();
            }
        }
        return "";
    }

    protected abstract String getUrl();

    public String getName() {
        return "";
    }

    /**
     * Computed once and cached until reset() clears it, so field changes after the first call do
     * not alter the signature.
     */
    public final String getSignature() {
        if (mSignature == null) {
            mSignature = buildSignature();
        }
        return mSignature;
    }

    protected void init() {

    }

    protected void reset() {
        // A value of -1 keeps retry and delay off, since send() applies them only when they are
        // above 0.
        mRetry = -1;
        mDelayTimeInMillis = -1L;
        mSupportPost = true;
        mSupportBatch = true;
        mDisableAutoParams = false;
        Map<String, String> extraParams = mExtraParams;
        if (extraParams != null) {
            extraParams.clear();
        }
        mSignature = null;
    }

    @SuppressWarnings("unchecked")
    public <T extends BasePingbackModel> T extraParam(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return (T) this;
        }
        if (mExtraParams == null) {
            mExtraParams = new HashMap<>(10);
        }
        String v = value;
        if (v == null) {
            v = "";
        }
        mExtraParams.put(key, v);
        return (T) this;
    }

    /**
     * Options read by send(), where -1 for retry or delay means not applied; each subclass init()
     * shown overwrites these defaults.
     */
    protected int mRetry = -1;

    protected long mDelayTimeInMillis = -1L;

    protected boolean mSupportPost = true;

    protected boolean mSupportBatch = true;

    protected boolean mDisableAutoParams = false;

    protected void addParams(Pingback pingback) {
    }

    protected void onAddingParams(Pingback pingback) {
        // Subclass parameters are added first and the extra params after them.
        addParams(pingback);
        Map<String, String> extraParams = mExtraParams;
        if (extraParams != null) {
            pingback.addParams(extraParams);
        }
    }

    public final void send() {
        // The logged cost covers only the PingbackExecutorUtil.post call.
        final long start = System.currentTimeMillis();
        PingbackExecutorUtil.post(new Runnable() {
            @Override
            public void run() {
                Pingback pingback = Pingback.instantPingback()
                        .initUrl(getUrl());
                // Batching is left at the Pingback's own setting unless turned off here, while
                // POST or GET is always set explicitly.
                if (!mSupportBatch) {
                    pingback.disableBatch();
                }
                if (mSupportPost) {
                    pingback.usePostMethod();
                } else {
                    pingback.useGetMethod();
                }
                if (mDisableAutoParams) {
                    pingback.disableDefaultParams();
                }
                if (mRetry > 0) {
                    pingback.enableRetry(mRetry);
                }
                if (mDelayTimeInMillis > 0) {
                    pingback.setDelayTimeMillis(mDelayTimeInMillis);
                }
                // If no earlier getSignature call built the signature, it is built here from the
                // fields as they are when the Runnable runs.
                pingback.setSignature(getSignature());
                pingback.setName(getName());
                onAddingParams(pingback);
                pingback.applyParams();

                // reset() runs last, after applyParams has used the model's values; the subclasses
                // also pass the instance to POOL.a(this) from their reset().
                reset();
            }
        });
        PingbackLog.i("PingbackModelPerformance", "cost: ", (System.currentTimeMillis() - start));
    }

    public final BasePingbackModel setRetry(int retry) {
        this.mRetry = retry;
        return this;
    }

    public final BasePingbackModel setSupportPost(boolean supportPost) {
        this.mSupportPost = supportPost;
        return this;
    }

    public final BasePingbackModel setSupportBatch(boolean supportBatch) {
        this.mSupportBatch = supportBatch;
        return this;
    }

    public final BasePingbackModel setDelayTimeInMillis(long delayTimeInMillis) {
        this.mDelayTimeInMillis = delayTimeInMillis;
        return this;
    }

    public final BasePingbackModel setDisableAutoParams(boolean disableAutoParams) {
        this.mDisableAutoParams = disableAutoParams;
        return this;
    }

    protected int retryCount() {
        return -1;
    }

    protected long delayInMillis() {
        return -1L;
    }

    protected boolean supportPost() {
        return true;
    }
    
    protected boolean supportBatch() {
        return true;
    }

    protected boolean disableAutoParams() {
        return false;
    }

    public void queryString(String query) {
        // Each parsed pair goes through extraParam, so empty keys are dropped and null values
        // become empty strings.
        Map<String, String> params = PingbackStringUtils.parseQueryParams(query);
        if (params.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            extraParam(entry.getKey(), entry.getValue());
        }
    }
}
