/*
 * Gives callers one entry point for reading device identifiers such as the device id, IMEI, MAC
 * addresses, SIM serial, subscriber id, Android id and network type. Each getter checks the
 * context, registers a content observer for the provider paths, then asks PrivacyChecker whether
 * the context is allowed. If it is allowed, the getter calls PrivacyApi2 directly; otherwise it
 * fetches the value from QiyiApiProvider.obtainData using a string path. The policy is stored in
 * PrivacyChecker through setPolicy, and listeners held in a copy-on-write set are run by
 * notifyPolicyCallbacks.
 */
package com.velreren.baselib.privacy;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velreren.baselib.privacy.provider.QiyiApiProvider;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.sp.CoreExceptionReporter;

public class PrivacyApi {
    private static volatile boolean observerRegistered = false;
    /**
     * One observer is shared by every registered provider URI. Each time registration is retried,
     * the old observer is unregistered and this one is replaced.
     */
    private static ContentObserver contentObserver;
    /**
     * Becomes true only after every provider path registers without error, and later calls then
     * return early. A partial failure leaves it false, so the next getter retries all paths.
     */
    private static volatile boolean registeredForOtherProcess = false;
    private static volatile String cachedSerial;
    /**
     * Values treated as unusable MAC addresses; PrivacyHelper checks both its interface and its
     * Wi-Fi results against this list.
     */
    public static final List<String> FAKE_MAC_ADDRESSES = new ArrayList<>();
    static {
        FAKE_MAC_ADDRESSES.add("02:00:00:00:00:00");
        FAKE_MAC_ADDRESSES.add("00:00:00:00:00:00");
        FAKE_MAC_ADDRESSES.add("0");
    }
    /**
     * A copy-on-write set lets notifyPolicyCallbacks iterate a snapshot while callbacks change,
     * and it holds a callback added twice only once.
     */
    private static CopyOnWriteArraySet<PolicyCallback> policyCallbacks = new CopyOnWriteArraySet<>();

    public interface PolicyCallback {
        void onPrivacyChanged();
    }

    private static void registerContentObserver(Context context) {
        if (context == null) {
            DebugLog.error("PrivacyApi", "registerContentObserver context is NULL");
            return;
        }
        // An allowed context reads values directly and needs no observer, so nothing is registered
        // for it.
        if (PrivacyChecker.isContextAllowed(context)) {
            DebugLog.verbose("PrivacyApi", "main process or observer already registered");
            return;
        }
        if (registeredForOtherProcess) {
            DebugLog.warn("PrivacyApi", "has register for other process");
            return;
        }
        String[] providerPaths = new String[]{
                "string/getPhDevId",
                "string/getDeviceIdIndex",
                "string/getPhDevSoftwareVersion",
                "string/getPhMac",
                "string/getPhWhiteMac",
                "string/getPhIme",
                "string/getPhImeIndex",
                "string/getPhLineNum",
                "string/getPhMei",
                "string/getPhMeiIndex",
                "string/getPhNetType",
                "string/getPhSimSerialNum",
                "string/getPhSubId",
                "string/getPhSubIdIndex",
                "string/getPhVoiceMailNum",
                "string/getPhWifiMac",
                "string/getPhAndId",
                "string/getPhGps",
                "string/getPhBdGps",
                "pmclip/getPhPmClip",
                "pmdes/getPhPmDes",
                "inspkg/getPhInsPkg",
                "insali/getPhInsAli",
                "string/getSSID",
                "string/getBSSID"
        };
        // Unregistering first stops a retry from leaving the previous observer attached to the
        // URIs it did register.
        ContentResolver previousResolver = context.getContentResolver();
        if (contentObserver != null && previousResolver != null) {
            previousResolver.unregisterContentObserver(contentObserver);
        }
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
            }
        };
        ContentResolver contentResolver = context.getContentResolver();
        DebugLog.verbose("PrivacyApi", "register content observer for other process");
        int size = 0;
        // A failing path is reported and skipped so the rest still register; size counts only the
        // successful registrations.
        for (String path : providerPaths) {
            Uri uri = QiyiApiProvider.buildUri(context, path);
            try {
                if (contentResolver != null) {
                    contentResolver.registerContentObserver(uri, false, contentObserver);
                    size++;
                }
            } catch (SecurityException e) {
                CoreExceptionReporter.report(e);
            } catch (RuntimeException e) {
                CoreExceptionReporter.report(e);
            }
        }
        if (size == providerPaths.length) {
            /*
             * 每个进程只注册一次
             */
            registeredForOtherProcess = true;
            DebugLog.info("PrivacyApi", "register Done");
        }
    }

    /**
     * Replaces the policy for the whole process. Passing null makes isAllowed and isContextAllowed
     * return true, which sends every getter down the direct path.
     */
    public static void setPolicy(PrivacyPolicy policy) {
        PrivacyChecker.setPolicy(policy);
    }

    public static boolean isAllowed() {
        // Returns true when no policy is installed.
        return PrivacyChecker.isLicensed();
    }

    /**
     * 获取DeviceId
     *
     * @param context context
     * @return DeviceId
     */
    public static String getDeviceId(Context context) {
        // A null context yields "". The string getters below all follow the same order: check the
        // context, register the observer, then read directly or through the provider.
        if (!isContextValid(context)) {
            return "";
        }
        registerContentObserver(context);
        if (PrivacyChecker.isContextAllowed(context)) {
            return PrivacyApi2.getDeviceId(context);
        } else {
            return (String) QiyiApiProvider.obtainData(context, "string/getPhDevId");
        }
    }

    /**
     * 获取mac地址
     *
     * @param context       context
     * @param interfaceName if the mac addr from wlan0 set this arg 'wlan0',
     *                      otherwise set 'eth0' for eth mac
     * @return mac地址，或者空字符串
     * @throws SocketException 当interface不可用时抛出异常
     */
    public static String getMacAddress(Context context, String interfaceName) throws SocketException {
        // Because isPrivacyBlocked always returns true, this always returns "" and never reaches
        // getInterfaceMac.
        if (isPrivacyBlocked(context)) {
            return "";
        }
        return getInterfaceMac(context, interfaceName);
    }

    /**
     * 获取mac地址
     *
     * @param context       context
     * @param interfaceName if the mac addr from wlan0 set this arg 'wlan0',
     *                      otherwise set 'eth0' for eth mac
     * @return mac地址，或者空字符串
     * @throws SocketException 当interface不可用时抛出异常
     */
    public static String getInterfaceMac(Context context, String interfaceName) throws SocketException {
        // An empty interface name returns "" before any observer is registered.
        if (!isContextValid(context) || TextUtils.isEmpty(interfaceName)) {
            return "";
        }
        registerContentObserver(context);
        if (PrivacyChecker.isContextAllowed(context)) {
            return PrivacyApi2.getMacAddressByInterface(interfaceName);
        } else {

            // The interface name is passed as a query parameter, for example
            // "string/getPhWhiteMac?interfaceName=wlan0".
            return (String) QiyiApiProvider.obtainData(context, "string/getPhWhiteMac?interfaceName=" + interfaceName);
        }
    }

    /**
     * 获取IMEI
     *
     * @param context context
     * @return IME
     */
    public static String getImei(Context context) {
        if (!isContextValid(context)) {
            return "";
        }
        registerContentObserver(context);
        if (PrivacyChecker.isContextAllowed(context)) {
            return PrivacyApi2.getImei(context);
        } else {
            return (String) QiyiApiProvider.obtainData(context, "string/getPhIme");
        }
    }

    /**
     * 获取网络状态
     *
     * @param context context
     * @return networkType，context为空返回-1
     */
    public static int getNetworkType(Context context) {
        if (!isContextValid(context)) {
            return -1;
        }
        registerContentObserver(context);
        if (PrivacyChecker.isContextAllowed(context)) {
            return PrivacyApi2.getNetworkType(context);
        } else {

            String sNetType = (String) QiyiApiProvider.obtainData(context, "string/getPhNetType");
            try {
                // The provider returns the network type as text: "13" parses to 13, and an empty
                // or non-numeric value gives 0. Only a null context gives -1.
                return TextUtils.isEmpty(sNetType) ? 0 : Integer.parseInt(sNetType);
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
                return 0;
            }
        }
    }

    /**
     * 获取sim卡序列号
     *
     * @param context context
     * @return sim卡序列号
     */
    public static String getSimSerialNumber(Context context) {
        if (!isContextValid(context)) {
            return "";
        }
        registerContentObserver(context);
        if (PrivacyChecker.isContextAllowed(context)) {
            return PrivacyApi2.getSimSerialNumber(context);
        } else {
            return (String) QiyiApiProvider.obtainData(context, "string/getPhSimSerialNum");
        }
    }

    public static String getSubscriberId(Context context) {
        if (!isContextValid(context)) {
            return "";
        }
        registerContentObserver(context);
        if (PrivacyChecker.isContextAllowed(context)) {
            return PrivacyApi2.getSubscriberId(context);
        } else {
            return (String) QiyiApiProvider.obtainData(context, "string/getPhSubId");
        }
    }

    /**
     * 获取wifiMac地址
     *
     * @param context context
     * @return wifiMac地址，或者空字符串
     */
    public static String getWifiMacAddressSafe(Context context) {
        // Always returns "" for the same reason as getMacAddress, so getWifiMacAddress is never
        // reached from here.
        if (isPrivacyBlocked(context)) {
            return "";
        }
        return getWifiMacAddress(context);
    }

    /**
     * 获取wifiMac
     *
     * @param context context
     * @return mac地址，或者空字符串
     */
    public static String getWifiMacAddress(Context context) {
        if (!isContextValid(context)) {
            return "";
        }
        registerContentObserver(context);
        if(PrivacyChecker.isContextAllowed(context)) {
            return PrivacyApi2.getWifiMacAddress(context);
        } else {
            return (String) QiyiApiProvider.obtainData(context, "string/getPhWifiMac");
        }
    }

    /**
     * 获取androidId
     *
     * @param context context
     * @return androidId，或者null
     */
    public static String getAndroidId(Context context) {
        if (!isContextValid(context)) {
            return "";
        }
        registerContentObserver(context);
        if(PrivacyChecker.isContextAllowed(context)) {
            return PrivacyApi2.getAndroidId(context);
        } else {
            return (String) QiyiApiProvider.obtainData(context, "string/getPhAndId");
        }
    }

    public static String getCachedDeviceInfo(Context context) {
        // Caches whatever PrivacyApi2.getCurrentProcessName returns. An empty or null result is
        // not kept, so the call repeats next time.
        if (!TextUtils.isEmpty(cachedSerial)) {
            return cachedSerial;
        }
        cachedSerial = PrivacyApi2.getCurrentProcessName(context);
        return cachedSerial;
    }

    public static void notifyPolicyCallbacks() {
        // Each callback runs in its own try block, so a throwing listener is reported without
        // stopping the rest.
        for (PolicyCallback callback : policyCallbacks) {
            if (callback != null) {
                try {
                    callback.onPrivacyChanged();
                } catch (Throwable e) {
                    CoreExceptionReporter.report(e);
                }
            }
        }
    }

    private static boolean isContextValid(Context context) {
        if (context == null) {
            DebugLog.error("PrivacyApi", "check Context is NULL!");
            return false;
        }
        return true;
    }

    public static void setMiniMode(Context context, boolean on) {
        SharedPreferences sp = context.getSharedPreferences("qy_private_policy", Context.MODE_PRIVATE);
        // commit writes synchronously. isMiniMode reads the same file and key and returns false
        // when the key was never set.
        sp.edit().putBoolean("key_app_mini_mode", on).commit();
    }

    public static boolean isMiniMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences("qy_private_policy", Context.MODE_PRIVATE);
        return sp.getBoolean("key_app_mini_mode", false);
    }

    public static boolean isPrivacyBlocked(Context context) {
        // 始终视为受限
        return true;
    }
}
