package pingback.extra;

import android.content.Context;

import org.velreren.android.pingback.context.BaseContext;

import fingerprint.AppContextHolder;

/**
 * Parameters of the fingerprint SDK's own pingbacks when the app has set up no pingback
 * manager: the SDK's platform code and the device id from the app's adapter.
 */
public class PingbackExtra extends BaseContext {
    @Override
    public String getClientId() {
        Context context = AppContextHolder.appContext;
        if (AppContextHolder.deviceInfo == null || context == null) {
            return "";
        }
        String id = AppContextHolder.deviceInfo.getDeviceId(context);
        return id == null ? "" : id;
    }

    @Override
    public String getSourceTag() {
        return "7_72_105";
    }
}
