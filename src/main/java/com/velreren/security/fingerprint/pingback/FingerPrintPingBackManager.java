/*
 * Reports fingerprint SDK errors as QoS pingbacks. Each sender method builds a small map holding a
 * "diy_code", then passes it to send. send checks the cloud switch and a count limit, adds common
 * app and device fields, and posts delivery to the main looper 2000 ms later. All state is static:
 * errors from addDimenError ride on the next accepted report and are then cleared, and the handler
 * and pingback manager are created on first use. AppContextHolder.appContext must be set before
 * any send.
 */
package com.velreren.security.fingerprint.pingback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.Keep;

import fingerprint.AppContextHolder;
import fingerprint.cloud.CloudManager;
import pingback.extra.PingbackExtra;
import app.fingerprint.device.ObjectUtils;

import com.velreren.security.fingerprint.FingerPrintManager;
import com.velreren.security.fingerprint.network.CloudConfigBean;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.util.HashMap;
import java.util.Map;

import org.velreren.android.pingback.PingbackApi;
import org.velreren.android.pingback.PingbackManagerBuilder;
import org.velreren.android.pingback.PingbackManager2;
import org.velreren.android.pingback.PingbackManagerFactory;
import org.velreren.android.pingback.factory.PingbackFactory;

/**
 * PingBack
 */
@Keep
public class FingerPrintPingBackManager {
    public static final String pingbackBizKey = "com.velreren.security.fingerprint";
    public static final String T = "11";
    public static final String CT = "sign_a";
    /**
     * send attaches these pending errors as JSON under "diy_error_dims" and then replaces the map,
     * so each batch goes out once.
     */
    public static Map<String, String> dimenErrorMap = new HashMap<>();
    /**
     * Built on the first accepted send with the main looper, so the delayed delivery runs on the
     * main thread.
     */
    public static Handler pingbackHandler;
    /**
     * Counts accepted reports and is never reset in this class, so once it reaches the limit every
     * later send is dropped.
     */
    public static int sentCount = 0;
    /**
     * Built here only when no manager is registered under the default biz key, and reused after
     * that.
     */
    public static PingbackApi manager;
    public static final PingbackExtra pingbackParams = new PingbackExtra();

    /**
     * Adds the common fields to the caller's own map, then posts it 2000 ms later. The map is read
     * only when the post runs, so the caller must not change it after this call.
     * AppContextHolder.appContext must already be set, because a null context throws here.
     */
    public static void send(final Map<String, String> params) {
        // The check runs before the increment. With the default limit of 5, calls see sentCount 0
        // through 4 and pass, and the sixth call sees 5 and returns. A cloud limit of 0 or less
        // blocks every report.
        if (!isPBSwitcherOn() || sentCount >= getPBCountLimit()) {
            return;
        }
        sentCount++;
        final Context context = AppContextHolder.appContext;
        // The common fields are written after the caller's entries, so they overwrite any caller
        // values under the same keys.
        params.put("p1", "7_72_105");
        params.put("t", T);
        params.put("diy_sys_name", "ANDROID");
        params.put("diy_app_name", context.getPackageName());//包名
        params.put("diy_app_version", getVersionName());//包版本
        params.put("diy_sdk_version", "2.0.2");//sdk版本
        params.put("diy_dfp", FingerPrintManager.getInstance().realGetCache(context));// DFP值
        params.put("diy_ts", System.currentTimeMillis() + "");//请求时间
        params.put("diy_platform", "ANDROID");//平台
        params.put("diy_sys_version", Build.VERSION.RELEASE);//OS版本
        if (!dimenErrorMap.isEmpty()) {
            // The JSON string is built before cleanDimenError swaps in a new map, so it keeps the
            // errors that were pending at this point.
            params.put("diy_error_dims", ObjectUtils.mapToJson(dimenErrorMap).toString());
            cleanDimenError();
        }
        if (pingbackHandler == null) {
            pingbackHandler = new Handler(context.getMainLooper());
        }
        //延时2000
        pingbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If no manager exists for the current default key, this SDK's key becomes the
                // default and its own manager sends the pingback. Otherwise send is called on the
                // pingback directly.
                if (PingbackManagerFactory.findManager(PingbackManager2.getDefaultBizKey()) == null) {
                    if (manager == null) {
                        PingbackManager2.setDefaultBizKey(pingbackBizKey);
                        manager = new PingbackManagerBuilder(context, pingbackBizKey, pingbackParams).initAndGet();
                    }
                    manager.send(PingbackFactory.createQosPingback(CT, params, 0));
                } else {
                    PingbackFactory.createQosPingback(CT, params, 0).send();
                }
            }
        }, 2000);
    }

    /**
     * Returns "" when the package info is null or anything throws, including a null context. A
     * null versionName is returned as is.
     */
    public static String getVersionName() {
        Context context = AppContextHolder.appContext;
        try {
            PackageManager packageManager = context.getPackageManager();
            //获得包数据
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                return "";
            }
            return packageInfo.versionName;
        } catch (Throwable e) {
            FpDebugLog.log(e.getMessage());
            return "";
        }
    }

    private static boolean isPBSwitcherOn() {
        CloudConfigBean.ContentBean.DfpConfigBean dfpConfig = CloudManager.dfpConfig;
        // Reports stay on until cloud config loads, and after that only a switch value of exactly
        // 0 turns them off.
        return dfpConfig == null || dfpConfig.getPb_switch_android() != 0;
    }

    private static int getPBCountLimit() {
        CloudConfigBean.ContentBean.DfpConfigBean dfpConfig = CloudManager.dfpConfig;
        // The limit is 5 until cloud config exists, then the cloud value is used unchanged.
        return dfpConfig == null ? 5 : dfpConfig.getPb_limit_android();
    }

    public static void addDimenError(String key, String value) {
        // A repeated key overwrites the earlier value, so only the latest error per key is
        // reported.
        dimenErrorMap.put(key, value);
    }

    public static void cleanDimenError() {
        dimenErrorMap = new HashMap<>();
    }

    /**
     * 发送 服务端逻辑错误
     */
    public static void sendWithServerLogicError(String code) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("diy_code", "B1" + code);
            send(params);
        } catch (Throwable e) {
            FpDebugLog.log(e.getMessage());
        }
    }

    /**
     * The code is prefixed with "B2", so 404 is sent as "B2404" along with the message under
     * "diy_error".
     */
    public static void sendWithHttpError(int code, String errorMsg) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("diy_code", "B2" + code);
            params.put("diy_error", errorMsg);
            send(params);
        } catch (Throwable e) {
            FpDebugLog.log(e.getMessage());
        }
    }

    /**
     * Sends "B30000" only when errors are pending. The errors themselves are not added here; send
     * attaches them under "diy_error_dims".
     */
    public static void sendDimenError() {
        try {
            if (dimenErrorMap.isEmpty()) {
                return;//没有错误 不上报
            }
            Map<String, String> params = new HashMap<>();
            params.put("diy_code", "B30000");
            send(params);
        } catch (Throwable e) {
            FpDebugLog.log(e.getMessage());
        }
    }

    /**
     * Sends "B30001" with a JSON detail in which "key" holds spFileName and "value" holds the key
     * argument.
     */
    public static void sendWithSaveDfpError(String spFileName, String key, String reason) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("diy_code", "B30001");
            Map<String, Object> map = new HashMap<>();
            map.put("key", spFileName);
            map.put("value", key);
            map.put("reason", reason);
            params.put("diy_error", ObjectUtils.mapToJson(map).toString());
            send(params);
        } catch (Throwable e) {
            FpDebugLog.log(e.getMessage());
        }
    }
}
