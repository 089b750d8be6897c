/*
 * Watches one Activity's lifecycle for a MessageApiImpl: when that activity stops it calls
 * onActivityStop(1), and when it is destroyed it calls onActivityStop(2) and unregisters itself
 * from the application. All other lifecycle events are ignored.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class MessageActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public final Activity activity;

    public final MessageApiImpl callback;

    public MessageActivityLifecycleCallbacks(Activity activity, MessageApiImpl callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Callbacks registered on the Application fire for every activity, so only the tracked
        // instance, compared by reference, is acted on.
        if (this.activity == activity) {
            NearbyLog.debug("MessageActivityLifecycleCallbacks", "onActivityStopped");
            callback.onActivityStop(1);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.activity == activity) {
            NearbyLog.debug("MessageActivityLifecycleCallbacks", "onActivityDestroyed");
            callback.onActivityStop(2);
            // Unregistering on destroy drops the application's reference to this object and so to
            // the finished activity.
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
