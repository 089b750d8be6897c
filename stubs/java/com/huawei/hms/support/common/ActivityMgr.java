// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.support.common;

import android.app.Activity;

/**
 * HMS's tracker of the app's current activity. It learns activities only after the app hands HMS
 * its Application (NearbyContextHolder.init), which this app never does: it knows no activity.
 */
public final class ActivityMgr {
    public static final ActivityMgr INST = new ActivityMgr();

    private ActivityMgr() {
    }

    public Activity getCurrentActivity() {
        return null;
    }
}
