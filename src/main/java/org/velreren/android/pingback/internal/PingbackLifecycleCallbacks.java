package org.velreren.android.pingback.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.velreren.android.pingback.device.SessionManager;

/**
 * Tells the session when the app comes to the foreground and when it leaves it, so a long
 * stay in the background starts a new session sequence.
 */
public class PingbackLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int startedCount = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ == 0) {
            SessionManager.recordStartTime();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0 && --startedCount == 0) {
            SessionManager.recordStopTime();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
