/*
 * Picks the best Android context for a new ActivityNearbyClient: the given Activity first, then
 * the current activity tracked by ActivityMgr, and finally the plain context.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.support.common.ActivityMgr;

public class NearbyClientFactory {

    /**
     * Returns null for a null context. Otherwise it always returns a client, built on an Activity
     * when one can be found.
     */
    public static AuthInfoProvider createNearbyClient(Context context) {
        if (context == null) {
            return null;
        }
        Activity activity = getActivity(context);
        if (activity != null) {
            return new ActivityNearbyClient(activity);
        }
        return new ActivityNearbyClient(context);
    }

    /**
     * Returns the context itself when it is an Activity, so an explicit activity wins over
     * whatever ActivityMgr reports as current.
     */
    public static Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }

        // Try to get current activity from activityMgr if exist.
        Activity activity = ActivityMgr.INST.getCurrentActivity();
        if (activity != null) {
            return activity;
        }

        NearbyLog.debug("NearbyClientFactory", "use normal context init API");
        return null;
    }
}
