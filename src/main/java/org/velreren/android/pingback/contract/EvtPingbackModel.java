/*
 * Fluent model with the same cycle as the other models. obtain() takes POOL.a() or a new instance
 * and applies the init() defaults. addParams adds ct and st, then EvtCommonParameter and
 * ProductCommonParameters. reset() clears ct and st and passes the instance to POOL.a(this).
 */
package org.velreren.android.pingback.contract;

import android.support.v4.f.k;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.parameters.EvtCommonParameter;
import org.velreren.android.pingback.params.ProductCommonParameters;

public final class EvtPingbackModel extends EvtPingback {
    private static final k.c_2<EvtPingbackModel> POOL = new k.c_2<>(2);

    private EvtPingbackModel() {
    }

    public static EvtPingbackModel obtain() {
        EvtPingbackModel model = POOL.a();
        if (model == null) {
            model = new EvtPingbackModel();
        }
        model.init();
        return model;
    }

    @Override
    protected void addParams(Pingback pingback) {
        super.addParams(pingback);
        pingback.addParamIfNotContains("ct", ct);
        pingback.addParamIfNotContains("st", st);

        pingback.appendParameters(EvtCommonParameter.getInstance(), true);
        pingback.appendParameters(ProductCommonParameters.get(), true);
    }

    /**
     * ct:必传，是页面内用于标识事件的唯一标识，推荐采用传递数字类型
     * @param ct ct
     * @return this
     */
    public EvtPingbackModel ct(String ct) {
        this.ct = ct;
        return this;
    }

    public EvtPingbackModel st(String st) {
        this.st = st;
        return this;
    }

    @Override
    protected String[] getSignatureValues() {
        // The signature is ct alone: ct "12" gives "12", and a null ct builds "||", which the trim
        // turns into an empty string.
        return new String[]{ct};
    }

    @Override
    protected String getUrl() {
        return "http://collector.example/evt";
    }

    @Override
    public String getName() {
        return "evt_pbcldctr";
    }

    @Override
    protected void init() {
        super.init();
        mSupportBatch = true;
        mSupportPost = true;
        mDisableAutoParams = false;
        // Retry and delay of 0 stay off, as send() applies them only when they are above 0.
        mRetry = 0;
        mDelayTimeInMillis = 0L;
    }

    @Override
    protected void reset() {
        super.reset();

        ct = null;
        st = null;

        try {
            POOL.a(this);
        } catch (IllegalStateException ignore) {
        }
    }
}
