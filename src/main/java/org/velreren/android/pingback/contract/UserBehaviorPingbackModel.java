/*
 * Builds one user-behaviour pingback from chained string setters and recycles instances through a
 * static pool. A caller gets an instance from obtain, which takes one from POOL or creates one,
 * then runs init to restore the sending flags. The setters fill the fields, and addParams copies
 * them into the outgoing Pingback as named parameters. reset clears every field before the
 * instance goes back to POOL.
 */
package org.velreren.android.pingback.contract;

import android.support.v4.f.k;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.parameters.UserBehaviorCommonParameter;

public final class UserBehaviorPingbackModel extends UserBehaviorPingback {
    /**
     * Static, so every obtain and reset in the process goes through this one pool.
     */
    private static final k.c_2<UserBehaviorPingbackModel> POOL = new k.c_2<>(2);

    private UserBehaviorPingbackModel() {
    }

    /**
     * Both paths end in init, so a recycled instance gets the same flag values as a newly built
     * one.
     */
    public static UserBehaviorPingbackModel obtain() {
        UserBehaviorPingbackModel p = POOL.a();
        if (p == null) {
            p = new UserBehaviorPingbackModel();
        }
        p.init();
        return p;
    }

    @Override
    protected void addParams(Pingback p) {
        // Parent parameters go in first; because each name below is added only if missing, a value
        // already present under that name wins over the field here.
        super.addParams(p);
        p.addParamIfNotContains("t", t);
        p.addParamIfNotContains("rpage", rpage);
        p.addParamIfNotContains("block", block);
        p.addParamIfNotContains("rseat", rseat);
        p.addParamIfNotContains("bstp", bstp);

        p.addParamIfNotContains("position", position);
        p.addParamIfNotContains("purl", purl);
        p.addParamIfNotContains("s2", s2);
        p.addParamIfNotContains("s3", s3);
        p.addParamIfNotContains("s4", s4);

        p.addParamIfNotContains("p2", p2);
        p.addParamIfNotContains("qpid", qpid);
        p.addParamIfNotContains("mcnt", mcnt);
        p.addParamIfNotContains("c1", c1);
        p.addParamIfNotContains("aid", aid);

        // The shared common parameters are appended last, after all the per-event fields.
        p.appendParameters(UserBehaviorCommonParameter.getInstance(), true);
    }

    /**
     * Each setter stores its value and returns this, so calls can be chained on the result of
     * obtain.
     */
    public UserBehaviorPingbackModel aid(String aid) {
        this.aid = aid;
        return this;
    }

    public UserBehaviorPingbackModel block(String block) {
        this.block = block;
        return this;
    }

    public UserBehaviorPingbackModel bstp(String bstp) {
        this.bstp = bstp;
        return this;
    }

    public UserBehaviorPingbackModel c1(String c1) {
        this.c1 = c1;
        return this;
    }

    @Override
    public String getName() {
        return "act_pbcldctr";
    }

    /**
     * Fixed endpoint that does not depend on any field of the instance.
     */
    @Override
    protected String getUrl() {
        return "http://msg.example/v5/alt/act";
    }

    @Override
    protected void init() {
        // Runs after the parent's init so these values override any it sets: batching and POST
        // allowed, automatic parameters on, no retries and no delay.
        super.init();
        mSupportBatch = true;
        mSupportPost = true;
        mDisableAutoParams = false;
        mRetry = 0;
        mDelayTimeInMillis = 0L;
    }

    public UserBehaviorPingbackModel mcnt(String mcnt) {
        this.mcnt = mcnt;
        return this;
    }

    public UserBehaviorPingbackModel p2(String p2) {
        this.p2 = p2;
        return this;
    }

    public UserBehaviorPingbackModel position(String position) {
        this.position = position;
        return this;
    }

    public UserBehaviorPingbackModel purl(String purl) {
        this.purl = purl;
        return this;
    }

    public UserBehaviorPingbackModel qpid(String qpid) {
        this.qpid = qpid;
        return this;
    }

    @Override
    protected void reset() {
        // Every field the setters can set is cleared before the instance goes back to POOL, so a
        // later obtain never sees values from an earlier event.
        super.reset();
        t = null;
        rpage = null;
        block = null;
        rseat = null;
        bstp = null;

        position = null;
        purl = null;
        s2 = null;
        s3 = null;
        s4 = null;

        p2 = null;
        qpid = null;
        mcnt = null;
        c1 = null;
        aid = null;
        // An IllegalStateException from this POOL call is swallowed, so reset still finishes
        // without error.
        try {
            POOL.a(this);
        } catch (IllegalStateException ignore) {
        }
    }

    public UserBehaviorPingbackModel rpage(String rpage) {
        this.rpage = rpage;
        return this;
    }

    public UserBehaviorPingbackModel rseat(String rseat) {
        this.rseat = rseat;
        return this;
    }

    public UserBehaviorPingbackModel s2(String s2) {
        this.s2 = s2;
        return this;
    }

    public UserBehaviorPingbackModel s3(String s3) {
        this.s3 = s3;
        return this;
    }

    public UserBehaviorPingbackModel s4(String s4) {
        this.s4 = s4;
        return this;
    }

    public UserBehaviorPingbackModel t(String t) {
        this.t = t;
        return this;
    }
}
