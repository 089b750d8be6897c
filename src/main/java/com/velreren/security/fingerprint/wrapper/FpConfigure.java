/*
 * Immutable set of the four adapters (device info, async post, key-value store, log), made only
 * through Builder. Each setter stores one adapter and returns the builder for chaining. build
 * copies the current values, so setter calls made later do not change an FpConfigure already
 * built. Any adapter left unset stays null, and FingerPrintDelegate then skips it.
 */
package com.velreren.security.fingerprint.wrapper;

import com.velreren.security.fingerprint.wrapper.info.IFingerPrintInfo;
import com.velreren.security.fingerprint.wrapper.log.IFingerPrintDebugLog;
import com.velreren.security.fingerprint.wrapper.schedule.IFingerPrintAsyncPost;
import com.velreren.security.fingerprint.wrapper.sp.IFingerPrintSp;

/**
 * The adapters through which the fingerprint SDK reaches the app.
 */
public class FpConfigure {
    private final IFingerPrintInfo deviceInfo;
    private final IFingerPrintAsyncPost asyncPost;
    private final IFingerPrintSp sp;
    private final IFingerPrintDebugLog log;

    /**
     * The constructor is private, so instances come only from Builder.build.
     */
    private FpConfigure(Builder builder) {
        this.deviceInfo = builder.deviceInfo;
        this.asyncPost = builder.asyncPost;
        this.sp = builder.sp;
        this.log = builder.log;
    }

    public IFingerPrintInfo getDeviceInfo() {
        return deviceInfo;
    }

    public IFingerPrintAsyncPost getAsyncPost() {
        return asyncPost;
    }

    public IFingerPrintSp getSp() {
        return sp;
    }

    public IFingerPrintDebugLog getLog() {
        return log;
    }

    /**
     * A builder can be reused; each build takes a snapshot of its fields at that moment.
     */
    public static class Builder {
        private IFingerPrintInfo deviceInfo;
        private IFingerPrintAsyncPost asyncPost;
        private IFingerPrintSp sp;
        private IFingerPrintDebugLog log;

        public Builder fpDeviceInfo(IFingerPrintInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        public Builder asyncPost(IFingerPrintAsyncPost asyncPost) {
            this.asyncPost = asyncPost;
            return this;
        }

        public Builder fingerPrintSp(IFingerPrintSp sp) {
            this.sp = sp;
            return this;
        }

        public Builder fingerPrintLog(IFingerPrintDebugLog log) {
            this.log = log;
            return this;
        }

        public FpConfigure build() {
            return new FpConfigure(this);
        }
    }
}
