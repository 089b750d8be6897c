/*
 * Holds the crash-report settings, built once with the nested Builder. Only the user id can change
 * afterwards; it is volatile so a crashing thread reads the latest value set on another thread.
 */
package com.qualafen.crashreporter.config;

import android.content.Context;

/**
 * What a crash report says about the app: platform codes, version, channel, user and process.
 */
public class ReportConfig {
    /**
     * CrashReporter uses this to find the files directory; a null context means reports are posted
     * but never saved for retry.
     */
    private final Context context;
    private final String pf;
    private final String p;
    private final String p1;
    private final String appVersion;
    private final String channel;
    private volatile String userId;
    private final boolean collectLogs;
    private final String processName;
    private final ReportCallback callback;

    /**
     * Copies the builder's values at build time, so changing the builder afterwards does not
     * affect this config.
     */
    private ReportConfig(Builder b) {
        this.context = b.context;
        this.pf = b.pf;
        this.p = b.p;
        this.p1 = b.p1;
        this.appVersion = b.appVersion;
        this.channel = b.channel;
        this.userId = b.userId;
        this.collectLogs = b.collectLogs;
        this.processName = b.processName;
        this.callback = b.callback;
    }

    public Context getContext() {
        return context;
    }

    public String getPf() {
        return pf;
    }

    public String getP() {
        return p;
    }

    public String getP1() {
        return p1;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getChannel() {
        return channel;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The user can sign in after start-up, so the id can be updated later.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isCollectLogs() {
        return collectLogs;
    }

    public String getProcessName() {
        return processName;
    }

    public ReportCallback getCallback() {
        return callback;
    }

    public static class Builder {
        private final Context context;
        /**
         * Empty defaults keep every field in the report; passing null to a setter instead makes
         * org.json's put drop that key.
         */
        private String pf = "";
        private String p = "";
        private String p1 = "";
        private String appVersion = "";
        private String channel = "";
        private String userId = "";
        private boolean collectLogs;
        private String processName = "";
        private ReportCallback callback;

        /**
         * The context is the only required value; it is not checked for null here.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPf(String pf) {
            this.pf = pf;
            return this;
        }

        public Builder setP(String p) {
            this.p = p;
            return this;
        }

        public Builder setP1(String p1) {
            this.p1 = p1;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setCollectLogs(boolean collectLogs) {
            this.collectLogs = collectLogs;
            return this;
        }

        public Builder setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        public Builder setCallback(ReportCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call gives a new, independent config with the builder's current values.
         */
        public ReportConfig build() {
            return new ReportConfig(this);
        }
    }
}
