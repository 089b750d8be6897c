/*
 * Holds a process-wide weak reference to a Context so SDK code can reach it without keeping it
 * alive; init stores the application context and, when supported, gives the Application to HMS.
 */
package com.huawei.hms.nearby;

import android.app.Application;
import android.content.Context;

import com.huawei.hms.api.HuaweiMobileServicesUtil;

import java.lang.ref.WeakReference;

public class NearbyContextHolder {
    public static WeakReference<Context> contextRef;

    public static void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Stores the application context, not the caller's context. HMS receives the Application only
     * when SdkVersionCheck.supported holds.
     */
    public static void init(Application application) {
        setContext(application.getApplicationContext());
        NearbyLog.info("NearbySdkApp", "[NEARBY_VERSION]sdk version: 5.0.0.301");
        if (SdkVersionCheck.supported) {
            HuaweiMobileServicesUtil.setApplication(application);
        } else {
            NearbyLog.debug("NearbySdkApp", "android api level is lower 21.");
        }
    }

    /**
     * Returns null both before any setContext call and after the referenced context has been
     * collected.
     */
    public static Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }
}
