package com.huawei.hms.nearby;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.support.common.ActivityMgr;

public class NearbyClientFactory {

    /**
     * Creates the instance of MessageApi
     *
     * @param context the current context
     * @param messageOption the message api options
     * @return the MessageApi. null return with illegal param.
     */
    public static MessageApi createMessageClient(Context context, MessageOption messageOption) {
        // A null context returns null instead of throwing, so callers must check.
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return new MessageApiImpl(activity, messageOption);
        }

        return new MessageApiImpl(context, messageOption);
    }


    public static AuthInfoProvider createNearbyClient(Context context) {
        if (context == null) {
            return null;
        }
        // When the context is not an Activity, the current activity is used if there is one. The
        // plain context is used only when neither exists.
        Activity activity = getActivity(context);
        if (activity != null) {
            return new ActivityNearbyClient(activity);
        }
        return new ActivityNearbyClient(context);
    }

    /**
     * Returns null when the context is not an Activity and no current activity is known.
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
