/*
 * Fluent model built by obtain(), which takes the result of POOL.a() or constructs a new instance
 * when that is null, then lets init() restore the send defaults. Callers set fields through the
 * chained setters and call send() from BasePingbackModel. When its Runnable runs, addParams copies
 * the fields, ActCommonParameter and ProductCommonParameters onto the Pingback. After sending,
 * reset() clears every field and passes the instance to POOL.a(this), so values set on a model
 * after send() may be wiped by that reset.
 */
package org.velreren.android.pingback.contract;

import android.support.v4.f.k;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.parameters.ActCommonParameter;
import org.velreren.android.pingback.params.ProductCommonParameters;

public final class ActPingbackModel extends ActPingback {
    private static final k.c_2<ActPingbackModel> POOL = new k.c_2<>(2);

    private ActPingbackModel() {
    }

    /**
     * init() runs on reused and new instances alike, because reset() leaves mRetry and
     * mDelayTimeInMillis at -1.
     */
    public static ActPingbackModel obtain() {
        ActPingbackModel model = POOL.a();
        if (model == null) {
            model = new ActPingbackModel();
        }
        model.init();
        return model;
    }

    @Override
    protected void addParams(Pingback pingback) {
        super.addParams(pingback);

        pingback.addParamIfNotContains("ce", ce);
        pingback.addParamIfNotContains("t", t);
        pingback.addParamIfNotContains("rpage", rpage);
        pingback.addParamIfNotContains("block", block);
        pingback.addParamIfNotContains("rseat", rseat);
        pingback.addParamIfNotContains("position", position);
        pingback.addParamIfNotContains("s2", s2);
        pingback.addParamIfNotContains("s3", s3);
        pingback.addParamIfNotContains("s4", s4);
        pingback.addParamIfNotContains("tm", tm);
        pingback.addParamIfNotContains("itemlist", itemlist);
        pingback.addParamIfNotContains("r", r);

        pingback.appendParameters(ActCommonParameter.getInstance(), true);
        pingback.appendParameters(ProductCommonParameters.get(), true);
    }

    /**
     * ce:必传，是页面内用于标识模块位置的唯一标识，推荐采用传递数字类型
     * @param ce ce
     * @return this
     */
    public ActPingbackModel ce(String ce) {
        this.ce = ce;
        return this;
    }

    public ActPingbackModel t(String t) {
        this.t = t;
        return this;
    }

    public ActPingbackModel rpage(String rpage) {
        this.rpage = rpage;
        return this;
    }

    public ActPingbackModel block(String block) {
        this.block = block;
        return this;
    }

    public ActPingbackModel rseat(String rseat) {
        this.rseat = rseat;
        return this;
    }

    public ActPingbackModel position(String position) {
        this.position = position;
        return this;
    }

    public ActPingbackModel s2(String s2) {
        this.s2 = s2;
        return this;
    }

    public ActPingbackModel s3(String s3) {
        this.s3 = s3;
        return this;
    }

    public ActPingbackModel s4(String s4) {
        this.s4 = s4;
        return this;
    }

    public ActPingbackModel tm(String tm) {
        this.tm = tm;
        return this;
    }

    public ActPingbackModel itemlist(String itemlist) {
        this.itemlist = itemlist;
        return this;
    }

    public ActPingbackModel r(String r) {
        this.r = r;
        return this;
    }

    @Override
    protected String[] getSignatureValues() {
        // No signature values, so buildSignature takes its early exit and every send from this
        // model carries an empty signature.
        return new String[0];
    }

    @Override
    protected String getUrl() {
        return "http://collector.example/act";
    }

    @Override
    public String getName() {
        return "act_pbcldctr";
    }

    @Override
    protected void init() {
        super.init();
        // Retry 0 and delay 0 fail the > 0 checks in send(), so neither enableRetry nor
        // setDelayTimeMillis is called unless the setters raise these values.
        mSupportBatch = true;
        mSupportPost = true;
        mDisableAutoParams = false;
        mRetry = 0;
        mDelayTimeInMillis = 0L;
    }

    @Override
    protected void reset() {
        super.reset();

        // Fields are cleared before the instance is passed to POOL.a(this), so nothing from this
        // send is left on it.
        ce = null;
        t = null;
        rpage = null;
        block = null;
        rseat = null;
        position = null;
        s2 = null;
        s3 = null;
        s4 = null;
        tm = null;
        itemlist = null;
        r = null;
        // An IllegalStateException from POOL.a(this) is swallowed, so reset() and the send()
        // Runnable that calls it finish normally.
        try {
            POOL.a(this);
        } catch (IllegalStateException ignore) {
        }
    }
}
