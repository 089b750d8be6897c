/*
 * Adapts a LegacyContextSource into a PingbackContext. Each overridden getter forwards to the
 * delegate, while getExtraParams and getExtraInfo keep the empty strings from BaseContext. A null
 * delegate is replaced by the DefaultContext singleton, whose id getters report an uninitialized
 * context. DEFAULT is a shared adapter over that same singleton.
 */
package org.velreren.android.pingback.context;

import android.content.Context;

public final class ContextAdapter extends BaseContext {

    private final LegacyContextSource delegate;

    /**
     * Wraps DefaultContext directly, so using its id getters triggers the uninitialized-context
     * logging and report.
     */
    public static final PingbackContext DEFAULT = new ContextAdapter(DefaultContext.getInstance());

    public ContextAdapter(LegacyContextSource delegate) {
        // With the null case replaced, later getters always have a delegate to call.
        this.delegate = delegate == null ? DefaultContext.getInstance() : delegate;
    }

    @Override
    public String getSerialNumber() {
        return delegate.getSerialNumber();
    }

    @Override
    public String getClientId() {
        return delegate.getClientId();
    }

    @Override
    public Context getContext() {
        return delegate.getContext();
    }

    @Override
    public String getUserId() {
        return delegate.getUserId();
    }

    @Override
    public String getDeviceId() {
        return delegate.getDeviceId();
    }

    @Override
    public String getDefaultStatus() {
        return delegate.getDefaultStatus();
    }

    /**
     * Forwarded directly rather than through getDefaultStatus, so the delegate decides both values
     * on its own.
     */
    @Override
    public String getStatus() {
        return delegate.getStatus();
    }

    @Override
    public String getPlatformId() {
        return delegate.getPlatformId();
    }

    @Override
    public String getChannel() {
        return delegate.getChannel();
    }

    @Override
    public String getAppVersion() {
        return delegate.getAppVersion();
    }

    @Override
    public String getSourceTag() {
        return delegate.getSourceTag();
    }

    @Override
    public String getImei() {
        return delegate.getImei();
    }

    @Override
    public String getSourceId() {
        return delegate.getSourceId();
    }
}
