/*
 * Static Android helpers for the privacy code: a permission check for the running process, a
 * closer that reports instead of throwing, and a network-type correction. fixNetworkType acts only
 * on an LTE input. It fetches a ServiceState, preferably for the default data subscription through
 * a hidden TelephonyManager method. It then uses isEmui to choose between two readings: a hidden
 * ServiceState getter on EMUI, or a text scan of the state's toString through isNrConnected
 * elsewhere. Failures inside that path go to CoreExceptionReporter, and the caller gets its input
 * back.
 */
package com.velreren.baselib.privacy.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.sp.CoreExceptionReporter;

public final class PrivacyUtils {

    /**
     * Checks the permission for this exact process id and uid. A null argument, or any
     * RuntimeException from the platform, is reported as not granted instead of being thrown.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        try {
            return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * 通过SystemProperties中的"ro.build.version.emui"字段来判断是否为EMUI系统
     *
     * @return true：华为，false：非华为
     */
    private static boolean isEmui() {
        // Stays false unless the property read succeeds and yields a non-empty string, so a caught
        // reflection failure, after being reported, reads as non-EMUI.
        boolean ret = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            String propStr = (String) get.invoke(null, "ro.build.version.emui");
            ret = !TextUtils.isEmpty(propStr);
        } catch (NoSuchMethodException e) {
            CoreExceptionReporter.report(e);
        } catch (IllegalAccessException e) {
            CoreExceptionReporter.report(e);
        } catch (InvocationTargetException e) {
            CoreExceptionReporter.report(e);
        } catch (ClassNotFoundException e) {
            CoreExceptionReporter.report(e);
        }
        return ret;
    }

    /**
     * 网络类型为NETWORK_TYPE_LTE时，根据ServiceState修正实际的网络类型：
     * 华为设备读取hwNetworkType，其他设备根据nrState判断是否返回NETWORK_TYPE_NR
     *
     * @param networkType 修复前的理应接入网络类型
     */
    public static int fixNetworkType(Context context, int networkType) {
        // All three conditions must hold, or the input comes back unchanged; for example
        // NETWORK_TYPE_NR, or any device below API 29, goes straight to the final return.
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tr != null) {
                    ServiceState ss = null;
                    // An invalid id means no default data subscription is available below API 24, so the
                    // plain getServiceState is used.
                    int subscriptionId = getDefaultDataSubId();
                    if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                        ss = tr.getServiceState();
                    } else {
                        try {
                            Method getServiceStateForSubscriber = TelephonyManager.class.getDeclaredMethod(
                                    "getServiceStateForSubscriber", int.class);
                            getServiceStateForSubscriber.setAccessible(true);
                            ss = (ServiceState) getServiceStateForSubscriber.invoke(tr, subscriptionId);
                        } catch (Throwable e) {
                            // 反射失败时回退到默认的getServiceState
                        }
                        // Covers both a failed reflective call and a hidden method that returned
                        // null; the plain getter may still give null, which skips every correction
                        // below.
                        if (ss == null) {
                            ss = tr.getServiceState();
                        }
                    }
                    if (DebugLog.isDebug()) {
                        DebugLog.warn("PrivacyApi", "getServiceState: ", ss != null ? ss.toString() : "ss is NULL");
                    }
                    if (ss != null) {
                        //仅在华为手机上读取hwNetworkType
                        if (isEmui()) {
                            //服务状态对象包含一个 getHwNetworkType 的隐藏方法
                            try {
                                Method method = ServiceState.class.getMethod("getHwNetworkType");
                                method.setAccessible(true);
                                Object hwNetworkType = method.invoke(ss);
                                if (hwNetworkType != null) {
                                    // A non-Integer result throws ClassCastException, which is
                                    // caught below; like a null result, it ends at the final
                                    // return of the unchanged LTE value.
                                    return (Integer) hwNetworkType;
                                }
                            } catch (Exception e) {
                                CoreExceptionReporter.report(e);
                            }
                        } else {
                            //非华为设备，根据ServiceState的nrState字段进行判断
                            if (isNrConnected(ss.toString())) {
                                return TelephonyManager.NETWORK_TYPE_NR;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                CoreExceptionReporter.report(e);
            }
        }
        return networkType;
    }


    /**
     * Returns the platform's default data subscription on API 24 and above, which can itself be
     * the invalid id when none is set, and the invalid id below that.
     */
    private static int getDefaultDataSubId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultDataSubscriptionId();
        }
        return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /**
     * Matches by substring on the ServiceState text, so the exact spelling after the prefix
     * matters: nrState=RESTRICTED gives false because it contains neither nrState=NOT_RESTRICTED
     * nor nrState=CONNECTED.
     */
    private static boolean isNrConnected(String ss) {
        return !TextUtils.isEmpty(ss)
                && (ss.contains("nrState=NOT_RESTRICTED") || ss.contains("nrState=CONNECTED"));
    }


    /**
     * A null closeable is ignored. IOException and IllegalStateException from close are reported
     * rather than thrown, while other exceptions still reach the caller.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignore) {
            CoreExceptionReporter.report(ignore);
        } catch (IllegalStateException e) {
            CoreExceptionReporter.report(e);
        }
    }

}
