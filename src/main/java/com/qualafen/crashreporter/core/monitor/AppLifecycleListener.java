package com.qualafen.crashreporter.core.monitor;

import android.app.Activity;

public interface AppLifecycleListener {
    void onForegroundToBackground(Activity activity);

    /**
     * sessionActive is AppSessionMonitor's flag of the same name, which is false within 30 s of
     * going to the background.
     */
    void onBackgroundToForeground(Activity activity, Boolean sessionActive);
}
