/*
 * Wraps the window of newly created activities for touch sampling, limited by the shared
 * TouchRegistrar.pendingCount budget. Each creation seen while the count is positive decrements it
 * and hands the activity to the registrar. TouchWindowCallback sets the count to 0 once enough
 * touches are stored, which stops further wrapping. The other lifecycle methods only log.
 */
package fingerprint.touch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

public class TouchLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final TouchRegistrar registrar;

    public TouchLifecycleCallbacks(TouchRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        FpDebugLog.log("onActivityCreated:" + activity.getPackageName());
        // With the initial count of 3, at most three activities created after registration get
        // wrapped.
        if (TouchRegistrar.pendingCount > 0) {
            TouchRegistrar.pendingCount--;
            registrar.registerTouchCallback(activity);//加入当前activity
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        FpDebugLog.log("onActivityStarted:" + activity.getPackageName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        FpDebugLog.log("onActivityResumed:" + activity.getPackageName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        FpDebugLog.log("onActivityPaused:" + activity.getPackageName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        FpDebugLog.log("onActivityStopped:" + activity.getPackageName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        FpDebugLog.log("onActivitySaveInstanceState:" + activity.getPackageName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        FpDebugLog.log("onActivityDestroyed:" + activity.getPackageName());
    }
}
