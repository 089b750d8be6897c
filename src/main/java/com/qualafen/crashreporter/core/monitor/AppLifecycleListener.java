package com.qualafen.crashreporter.core.monitor;

import android.app.Activity;

public interface AppLifecycleListener {
    void onForegroundToBackground(Activity activity);

    /**
     * isManTime receives AppSessionMonitor's sessionActive flag, which is false within 30 s of
     * going to the background.
     */
    void onBackgroundToForeground(Activity activity, Boolean isManTime);
}
