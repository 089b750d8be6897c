/*
 * A HuaweiApi client whose checkInstall sends a heartbeat request through HeartBeatApiCall. Both
 * constructors register with the same API name, builder and the number 50000301. Each then reads
 * the api key, region, package name, uid and minimum API level from the context into fields, and
 * fillRequest copies those fields into each outgoing request.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.api.Api;
import com.huawei.hms.common.HuaweiApi;
import com.huawei.hms.nearby.message.BaseRequest;

public class NearbyInstallClient extends HuaweiApi<Object> {
    public static final Api<Object> API = new Api<>("nearby.install.api");
    public static final NearbyClientBuilder BUILDER = new NearbyClientBuilder();

    public int hmsVersion;
    public String appId;
    public String sdkVersion;
    public String packageName;
    public int apiLevel;

    public NearbyInstallClient(Context context) {
        super(context, API, null, BUILDER, 50000301);
        initFields(context);
    }

    public final void initFields(Context context) {
        apiLevel = StatusUtil.getMinApiLevel(context);
        appId = StatusUtil.getApiKey(context);
        sdkVersion = StatusUtil.getRegion(context);
        packageName = StatusUtil.getPackageName(context);
        // hmsVersion is filled with the app uid and sdkVersion with the region, and fillRequest
        // sends them on as uid and region.
        hmsVersion = NearbyUtils.getAppUid(context);
    }

    @Override
    public int getApiLevel() {
        // Reports the minimum API level read in initFields, not a fixed value.
        return this.apiLevel;
    }

    public NearbyInstallClient(Activity activity) {
        super(activity, API, null, BUILDER, 50000301);
        // The Activity overload gives the superclass an activity; ApkInitManager builds the client
        // this way when it repeats the check for result 1212.
        initFields(activity);
    }

    public com.huawei.b.a.g<Integer> checkInstall() {
        // Returns the task produced by doWrite; callers read the integer result from it.
        return doWrite(new HeartBeatApiCall(fillRequest(new BaseRequest())));
    }

    public final <T extends BaseRequest> T fillRequest(T request) {
        request.setApiKey(appId);
        request.setRegion(sdkVersion);
        request.setUid(hmsVersion);
        // The app id comes from the superclass; the appId field holds the api key and goes to
        // setApiKey instead.
        request.setAppId(super.getAppID());
        request.setPkgName(packageName);
        return request;
    }
}
