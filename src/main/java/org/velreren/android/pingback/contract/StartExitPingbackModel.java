/*
 * Fluent model with fields t, os, re and tm, sent to the same address as PlayerPingbackModel but
 * under its own name. obtain() takes POOL.a() or a new instance and applies the init() defaults.
 * addParams adds the four fields, StartExitCommonParameter and ProductCommonParameters. reset()
 * clears the fields and passes the instance to POOL.a(this).
 */
package org.velreren.android.pingback.contract;

import android.support.v4.f.k;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.parameters.StartExitCommonParameter;
import org.velreren.android.pingback.params.ProductCommonParameters;

public final class StartExitPingbackModel extends StartExitPingback {
    private static final k.c_2<StartExitPingbackModel> POOL = new k.c_2<>(2);

    private StartExitPingbackModel() {
    }

    public static StartExitPingbackModel obtain() {
        StartExitPingbackModel model = POOL.a();
        if (model == null) {
            model = new StartExitPingbackModel();
        }
        model.init();
        return model;
    }

    @Override
    protected void addParams(Pingback pingback) {
        super.addParams(pingback);

        pingback.addParamIfNotContains("t", t);
        pingback.addParamIfNotContains("os", os);
        pingback.addParamIfNotContains("re", re);
        pingback.addParamIfNotContains("tm", tm);

        pingback.appendParameters(StartExitCommonParameter.getInstance(), true);
        pingback.appendParameters(ProductCommonParameters.get(), true);
    }

    /**
     * 设置业务线预定义字段
     */
    public StartExitPingbackModel t(String t) {
        this.t = t;
        return this;
    }

    public StartExitPingbackModel os(String os) {
        this.os = os;
        return this;
    }

    public StartExitPingbackModel re(String re) {
        this.re = re;
        return this;
    }

    public StartExitPingbackModel tm(String tm) {
        this.tm = tm;
        return this;
    }

    @Override
    protected String[] getSignatureValues() {
        // Only t feeds the signature, so two sends that differ only in os, re or tm carry the same
        // signature.
        return new String[]{t};
    }

    @Override
    protected String getUrl() {
        return "http://collector.example/b";
    }

    @Override
    public String getName() {
        return "startupexit_pbcldctr";
    }

    @Override
    protected void init() {
        super.init();
        mSupportBatch = true;
        mSupportPost = true;
        mDisableAutoParams = false;
        // A retry of 10 passes the > 0 check in send(), so enableRetry(10) is called unless
        // setRetry changed the value.
        mRetry = 10;
        mDelayTimeInMillis = 0L;
    }

    @Override
    protected void reset() {
        super.reset();

        t = null;
        os = null;
        re = null;
        tm = null;

        try {
            POOL.a(this);
        } catch (IllegalStateException ignore) {
        }
    }
}
