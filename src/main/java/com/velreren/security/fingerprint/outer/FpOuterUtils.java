/*
 * Public entry point that wires the fingerprint SDK to the app before any use. The first
 * fingerprint call builds FpConfigure from the four adapters and registers it with
 * FingerPrintDelegate. Each call then delegates to the FingerPrintManager singleton.
 * getFingerPrintOrRequest adds a licence gate that depends on the running package, while
 * getCachedFingerPrint2 relies only on the manager's own SensitiveApi check before any request.
 */
package com.velreren.security.fingerprint.outer;

import android.content.Context;

import com.velreren.security.fingerprint.FingerPrintManager;
import com.velreren.security.fingerprint.action.Callback;
import com.velreren.security.fingerprint.adapter.AsyncPostAdapter;
import com.velreren.security.fingerprint.adapter.DebugLogAdapter;
import com.velreren.security.fingerprint.adapter.DeviceInfoAdapter;
import com.velreren.security.fingerprint.adapter.SpAdapter;
import com.velreren.security.fingerprint.wrapper.FingerPrintDelegate;
import com.velreren.security.fingerprint.wrapper.FpConfigure;

import org.velreren.android.debuglog.DebugLog;
import org.velreren.context.QyContext;
import org.velreren.context.license.LicenseManager;

public class FpOuterUtils {

    /**
     * Built by replacing each '|' with '.'. isIqiyiPackage compares it with the running package
     * name.
     */
    public static final String IQIYI_PACKAGE = "com|qiyi|video".replace('|', '.');
    private static boolean configured = false;

    public static void fetchFingerPrint(Context context, Callback<String> callback) {
        FpOuterUtils.getFingerPrintOrRequest(context, callback);
    }

    /**
     * 非阻塞式获取设备指纹
     * 如果在调用 api 还没有得到结果, 那么请传入 callback , 当指纹结果在子线程中获取成功后会回调给你.
     * @param context Context
     * @param callback if null  me cannot know when the request is over and how to handle the result.
     */
    public static String getFingerPrintOrRequest(Context context, Callback<String> callback) {
        // Unlicensed callers get onFailed and an empty string, and the cache is never read.
        FpOuterUtils.ensureConfigured();
        if(!isLicensed()){
            if(callback != null){
                callback.onFailed("user not licensed");
            }
            return "";
        }
        FingerPrintManager instance = FingerPrintManager.getInstance();
        return instance.getCachedFingerPrintOrDoRequest(context, callback);
    }

    public static boolean isIqiyiPackage(Context context){
        String packageName = context.getPackageName();
        if (FpOuterUtils.IQIYI_PACKAGE.equals(packageName)){
            return true;
        } else {
            return false;
        }
    }

    /**
     *  是否开启了隐私协议
     *  注意:
     *  1，非爱奇艺APP默认为已经拿到隐私协议。
     *  2，如果是爱奇艺APP，隐私协议为爱奇艺的隐私协议。
     */
    private static boolean isLicensed(){
        // Uses QyContext's global app context, not a caller's. Only the package named by
        // IQIYI_PACKAGE consults LicenseManager; every other package is treated as licensed.
        Context context = QyContext.getAppContext();
        if (isIqiyiPackage(context)){
            return LicenseManager.isLicensed();
        }else {
            DebugLog.infoObject("FpOuterUtils-->","not iqiyi package ,so return true");
            return true;
        }
    }

    /**
     * synchronized, so concurrent first calls configure only once. configured is set only after
     * configure returns, so if configure throws, the flag stays false and the next call tries
     * again.
     */
    private static synchronized void ensureConfigured() {
        if (!configured) {
            configure();
            configured = true;
        }
    }

    private static void configure() {
        AsyncPostAdapter asyncPostAdapter = new AsyncPostAdapter();
        DebugLogAdapter debugLogAdapter = new DebugLogAdapter();
        SpAdapter spAdapter = new SpAdapter();
        DeviceInfoAdapter deviceInfoAdapter = new DeviceInfoAdapter();
        FpConfigure fpConfigure = new FpConfigure.Builder()
                .asyncPost(asyncPostAdapter)
                .fingerPrintLog(debugLogAdapter)
                .fingerPrintSp(spAdapter)
                .fpDeviceInfo(deviceInfoAdapter)
                .build();
        // Registers the configuration with QyContext's application context rather than with a
        // caller's context.
        FingerPrintDelegate.getInstance().setFpConfig(QyContext.getAppContext(),fpConfigure);
    }

    /**
     *  直接获取指纹缓存
     * @param context Context
     * @return String fingerPrintId
     */
    public static String getCachedFingerPrint2(Context context) {
        // Unlike getFingerPrintOrRequest, there is no licence check here. The cached value is
        // returned regardless, and any refresh still has to pass the manager's SensitiveApi check.
        FpOuterUtils.ensureConfigured();

        FingerPrintManager instance = FingerPrintManager.getInstance();
        String cachedDfp = instance.getCachedFingerPrint(context);

        DebugLog.debug("FpOuterUtils-->","getCachedDfp result is : "+ cachedDfp);
        return cachedDfp;
    }
}
