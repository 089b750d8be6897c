/*
 * Installs a touch-recording window callback on an activity. It also holds the shared lifecycle
 * callback and the pendingCount budget used by TouchLifecycleCallbacks.
 */
package fingerprint.touch;

import android.app.Activity;
import android.app.Application;
import android.view.Window;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

public class TouchRegistrar {
    public Application.ActivityLifecycleCallbacks lifecycleCallback;
    /**
     * Remaining number of newly created activities to wrap; set to 0 once the touch data is
     * complete.
     */
    public static int pendingCount = 3;

    public final void registerTouchCallback(final Activity activity) {
        if (activity == null) {
            return;
        }
        FpDebugLog.log("registerActivityTouchCallback:" + activity.getPackageName());
        Window window = activity.getWindow();
        Window.Callback callback = window.getCallback();
        // The existing callback becomes the delegate, so normal dispatch continues; wrapping the
        // same activity twice chains two wrappers.
        window.setCallback(new TouchWindowCallback(callback));
    }

    public static class InstanceHolder {
        public static TouchRegistrar instance = new TouchRegistrar();
    }

}
