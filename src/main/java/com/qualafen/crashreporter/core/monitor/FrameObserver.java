/*
 * Base for the monitor's observers: it holds the shared MonitorSettings and offers four empty
 * event hooks, so each subclass overrides only the events it handles and supplies its own
 * isEnabled.
 */
package com.qualafen.crashreporter.core.monitor;

// FrameObserver：主线程消息监控的基类，提供了onMessageStart、onMessageEnd以及onMonitorStart、onMonitorEnd四个回调方法
abstract class FrameObserver {

    private MonitorSettings settings;

    FrameObserver(MonitorSettings settings) {
        this.settings = settings;
    }

    MonitorSettings getSettings() {
        return this.settings;
    }

    abstract boolean isEnabled();

    public void onMessageStart(long wallStart, long cpuStart) {}

    public void onMessageEnd(long wallEnd, long cpuEnd) {}


    public void onMonitorStart(long wallStart, long cpuStart) {}

    public void onMonitorEnd(long wallEnd, long cpuEnd) {}

}
