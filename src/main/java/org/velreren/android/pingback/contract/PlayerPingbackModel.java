/*
 * Fluent model with one field, t. obtain() takes POOL.a() or a new instance and applies the init()
 * defaults. addParams adds t, PlayerCommonParameter and ProductCommonParameters. reset() clears t
 * and passes the instance to POOL.a(this).
 */
package org.velreren.android.pingback.contract;

import android.support.v4.f.k;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.parameters.PlayerCommonParameter;
import org.velreren.android.pingback.params.ProductCommonParameters;

public final class PlayerPingbackModel extends PlayerPingback {
    private static final k.c_2<PlayerPingbackModel> POOL = new k.c_2<>(2);

    private PlayerPingbackModel() {
    }

    public static PlayerPingbackModel obtain() {
        PlayerPingbackModel model = POOL.a();
        if (model == null) {
            model = new PlayerPingbackModel();
        }
        model.init();
        return model;
    }

    @Override
    protected void addParams(Pingback pingback) {
        super.addParams(pingback);

        pingback.addParamIfNotContains("t", t);

        pingback.appendParameters(PlayerCommonParameter.getInstance(), true);
        pingback.appendParameters(ProductCommonParameters.get(), true);
    }

    /**
     * 设置t
     */
    public PlayerPingbackModel t(String t) {
        this.t = t;
        return this;
    }

    @Override
    protected String[] getSignatureValues() {
        // The signature is t alone, so t "3" gives "3" and a null t gives an empty string.
        return new String[]{t};
    }

    @Override
    protected String getUrl() {
        return "http://collector.example/b";
    }

    @Override
    public String getName() {
        return "player_pbcldctr";
    }

    @Override
    protected void init() {
        super.init();
        mSupportBatch = true;
        mSupportPost = true;
        mDisableAutoParams = false;
        // A retry of 10 passes the > 0 check in send(), so each send calls enableRetry(10) unless
        // setRetry changed the value first.
        mRetry = 10;
        mDelayTimeInMillis = 0L;
    }

    @Override
    protected void reset() {
        super.reset();

        t = null;

        try {
            POOL.a(this);
        } catch (IllegalStateException ignore) {
        }
    }
}
