/*
 * Fluent model with fields ct and t. obtain() takes POOL.a() or a new instance and applies the
 * init() defaults. addParams adds both fields, QosCommonParameter and ProductCommonParameters.
 * reset() clears the fields and passes the instance to POOL.a(this).
 */
package org.velreren.android.pingback.contract;

import android.support.v4.f.k;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.parameters.QosCommonParameter;
import org.velreren.android.pingback.params.ProductCommonParameters;

public final class QosPingbackModel extends QosPingback {
    private static final k.c_2<QosPingbackModel> POOL = new k.c_2<>(2);

    public static QosPingbackModel obtain() {
        QosPingbackModel model = POOL.a();
        if (model == null) {
            model = new QosPingbackModel();
        }
        model.init();
        return model;
    }

    private QosPingbackModel() {
    }

    @Override
    protected void addParams(Pingback pingback) {
        super.addParams(pingback);

        pingback.addParamIfNotContains("ct", ct);
        pingback.addParamIfNotContains("t", t);

        pingback.appendParameters(QosCommonParameter.getInstance(), true);
        pingback.appendParameters(ProductCommonParameters.get(), true);
    }

    /**
     * 必传，事件类型或者说服鸡日志级别，后台按照日志级别来区分存储热存和冷存
     */
    public QosPingbackModel ct(String ct) {
        this.ct = ct;
        return this;
    }

    public QosPingbackModel t(String t) {
        this.t = t;
        return this;
    }

    @Override
    protected String[] getSignatureValues() {
        // Order is t then ct: t "a" and ct "b" give "a||b", while t "a" with a null ct gives "a||"
        // once the trailing separator is trimmed.
        return new String[]{t, ct};
    }

    @Override
    protected String getUrl() {
        return "http://collector.example/qos";
    }

    @Override
    public String getName() {
        return "qos_pbcldctr";
    }

    @Override
    protected void init() {
        super.init();
        mSupportBatch = true;
        mSupportPost = true;
        mDisableAutoParams = false;
        // A retry of 3 passes the > 0 check in send(), so enableRetry(3) is called on each send
        // unless setRetry changed the value.
        mRetry = 3;
        mDelayTimeInMillis = 0L;
    }

    @Override
    protected void reset() {
        super.reset();

        ct = null;
        t = null;

        try {
            POOL.a(this);
        } catch (IllegalStateException ignored) {
        }
    }
}
