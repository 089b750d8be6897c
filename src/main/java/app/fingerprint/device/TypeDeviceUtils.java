/*
 * Classifies the device by checking, in order, the UI mode manager's mode type, the telephony
 * feature and the screen size class, and returns the code of the first check that matches. The
 * order matters: a television or watch with telephony still reports 1 or 4.
 */
package app.fingerprint.device;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Kind of device: 1 television, 2 phone, 3 tablet, 4 watch, 5 any other.
 */
public final class TypeDeviceUtils {
    private TypeDeviceUtils() {
    }

    public static int detectType(Context context) {
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int mode = ui == null ? Configuration.UI_MODE_TYPE_UNDEFINED : ui.getCurrentModeType();
        if (mode == Configuration.UI_MODE_TYPE_TELEVISION) {
            return 1;
        }
        if (mode == Configuration.UI_MODE_TYPE_WATCH) {
            return 4;
        }
        PackageManager pm = context.getPackageManager();
        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return 2;
        }
        // With no telephony, a LARGE or XLARGE screen size class counts as a tablet; SMALL, NORMAL
        // or UNDEFINED falls through to 5.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return 3;
        }
        return 5;
    }
}
