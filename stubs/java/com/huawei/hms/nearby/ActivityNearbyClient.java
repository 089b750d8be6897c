// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.adapter.AvailableAdapter;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.support.api.client.Status;

/**
 * HMS's API client for Nearby: who the app is, and the intent that binds HMS Core's Nearby
 * service. That service is HMS Core's own: where the phone has none, the request fails with
 * status 1 (service missing).
 */
public class ActivityNearbyClient implements AuthInfoProvider {
    static final String NEARBY_SERVICE_ACTION = "com.huawei.hms.nearby.NEARBY_ENGINE_SERVICE";
    private final Context context;

    public ActivityNearbyClient(Context context) {
        this.context = context;
    }

    @Override
    public AppAuthInfo getAuthInfo() {
        return new AppAuthInfo(StatusUtil.getPackageName(context), StatusUtil.getVersionName(context),
                StatusUtil.getApiKey(context));
    }

    @Override
    public Task<IntentResult> getResultTask() {
        TaskCompletionSource<IntentResult> source = new TaskCompletionSource<>();
        Intent intent = new Intent(NEARBY_SERVICE_ACTION).setPackage(AvailableAdapter.HMS_CORE_PACKAGE);
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            source.setException(new ApiException(new Status(1, "HMS Core Nearby service missing")));
        } else {
            source.setResult(new IntentResult(0, intent));
        }
        return source.getTask();
    }
}
