/*
 * Holds the block threshold in milliseconds and an on/off flag that all monitor observers share;
 * clearing the flag stops them all.
 */
package com.qualafen.crashreporter.core.monitor;

public class MonitorConfig implements MonitorSettings {

    private boolean enabled;
    private int threshold;

    /**
     * 用户自定义的超时阈值
     */
    public MonitorConfig(int threshold, boolean enabled) {
        this.threshold = threshold;
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getThreshold() {
        return threshold;
    }

    @Override
    public int getWarnThreshold() {
        // 80% of the threshold, truncated: 1000 gives 800, and 7 gives 5.
        return (int) (threshold * 0.8f);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
