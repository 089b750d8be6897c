// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Whether HMS Core (the phone service) is installed in at least the version the SDK needs:
 * 0 available, 1 missing, 2 too old.
 */
public class AvailableAdapter {
    public static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    private final int minVersion;

    public AvailableAdapter(int minVersion) {
        this.minVersion = minVersion;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
            return info.getLongVersionCode() < minVersion ? 2 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    /** Missing and too old are what the user can mend by installing or updating HMS Core. */
    public boolean isUserResolvableError(int status) {
        return status == 1 || status == 2;
    }

    /** Opens HMS Core's install/update page, then reports what the check says afterwards. */
    public void startResolution(Activity activity, AvailableCallBack callBack) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + HMS_CORE_PACKAGE)));
        callBack.onComplete(isHuaweiMobileServicesAvailable(activity));
    }

    public interface AvailableCallBack {
        void onComplete(int status);
    }
}
