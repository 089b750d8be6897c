/*
 * Singleton that checks whether HMS on the device needs an update the user can resolve, and if so
 * starts the resolution flow from the current activity. The AtomicBoolean keeps a second
 * resolution from starting while one is pending. requestHmsUpdate sets it before calling
 * startResolution, and onUpdateComplete clears it before invoking the caller's callback.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.adapter.AvailableAdapter;
import com.huawei.hms.support.common.ActivityMgr;

import java.util.concurrent.atomic.AtomicBoolean;

public class HmsAvailabilityChecker {

    public static volatile HmsAvailabilityChecker instance;

    public final AtomicBoolean resolutionInProgress = new AtomicBoolean(false);

    public static HmsAvailabilityChecker getInstance() {
        if (instance == null) {
            synchronized (HmsAvailabilityChecker.class) {
                if (instance == null) {
                    instance = new HmsAvailabilityChecker();
                }
            }
        }
        return instance;
    }

    public boolean isHmsUpdateNeeded(Context ctx) {
        AvailableAdapter availableAdapter = new AvailableAdapter(40002300);
        int status = availableAdapter.isHuaweiMobileServicesAvailable(ctx);
        // Only a non-zero status that the adapter reports as user-resolvable counts. A non-zero
        // status that is not resolvable returns false.
        return status != 0 && availableAdapter.isUserResolvableError(status);
    }


    public synchronized boolean requestHmsUpdate(Context ctx, AvailableAdapter.AvailableCallBack localCb) {
        if (!isHmsUpdateNeeded(ctx)) {
            return false;
        }
        Activity activity = ActivityMgr.INST.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        // When a resolution is already running this still returns true, but the new callback is
        // not registered; only the callback passed with the running resolution is invoked.
        if (resolutionInProgress.compareAndSet(false, true)) {
            AvailableAdapter availableAdapter = new AvailableAdapter(40002300);
            availableAdapter.startResolution(activity, statusCode
                    -> {
                onUpdateComplete(localCb, statusCode);
            }
            );
        }
        return true;
    }


    private void onUpdateComplete(AvailableAdapter.AvailableCallBack localCb, int status) {
        // The flag is cleared before the callback runs, so a callback that calls requestHmsUpdate
        // again can start a new resolution.
        resolutionInProgress.set(false);
        localCb.onComplete(status);
    }
}
