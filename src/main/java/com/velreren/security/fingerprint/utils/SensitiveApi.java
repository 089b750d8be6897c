/*
 * Static accessors that gather device, app and environment signals for the fingerprint SDK. Each
 * method delegates to a privacy wrapper, a detector or cloud config, and any method that can throw
 * catches Throwable. On failure it returns a fixed fallback: "", 0, false, a default MAC, or true
 * for isLicensed. Some failures are logged through FpDebugLog; the root, multi-instance, hook,
 * offset, debuggable, config and license checks fail without logging.
 */
package com.velreren.security.fingerprint.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import androidx.annotation.Keep;

import com.velreren.baselib.privacy.PrivacyApi;
import fingerprint.cloud.CloudManager;
import dfp.sdk.core.impl.root.RootChecker;
import app.fingerprint.device.DeviceInfoCollector;
import app.fingerprint.device.DeviceRiskUtils;
import app.fingerprint.device.PackageChecks;
import app.fingerprint.device.LocalFingerprint;
import app.fingerprint.device.MultiInstanceDetector;

import com.velreren.security.fingerprint.FingerPrintManager;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.net.NetworkInterface;

@Keep
public class SensitiveApi {

    public static String getAndroidID(Context context) {
        try {
            return PrivacyApi.getAndroidId(context);
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return "";
        }
    }

    /**
     * Tests one bit of the application flags. It returns false when the flag is clear or when the
     * context or its info throws.
     */
    public static boolean getApplicationInfoDebuggable(Context context) {
        boolean debuggable = false;
        try {
            // FLAG_DEBUGGABLE is set when the app is built debuggable.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            }
            return debuggable;
        } catch (java.lang.Throwable th) {
            return debuggable;
        }
    }

    public static boolean getBatteryInfoForEmu(Context context) {
        boolean emulatorBattery = false;
        try {
            // Both tests must pass: the capacity string must be exactly "1000.0" and the voltage
            // must be 10000. A missing voltage extra reads as -1, which gives false.
            if (DeviceInfoCollector.getBatteryCapacity(context).equals("1000.0")) {
                // Registering with a null receiver only returns the last sticky battery intent; no
                // receiver stays registered.
                Intent batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                if (batteryStatus != null) {
                    if (batteryStatus.getIntExtra("voltage", -1) == 10000) {
                        emulatorBattery = true;
                    }
                }
            }
            return emulatorBattery;
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return false;
        }
    }

    /**
     * Always returns false.
     */
    public static boolean getBuildConfigDebug() {
        return false;
    }

    public static String getDeviceId(Context context) {
        try {
            return PrivacyApi.getDeviceId(context);
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return "";
        }
    }

    public static String getDfp(Context context) {
        try {
            return FingerPrintManager.getInstance().realGetCache(context);
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return "";
        }
    }

    /**
     * Tries wlan0 first, then eth0, then falls back to 02:00:00:00:00:00, and lower-cases the
     * result. For example, with an empty wlan0 and eth0 "AA:BB:CC:DD:EE:FF", it returns
     * "aa:bb:cc:dd:ee:ff". If anything throws, it returns the default.
     */
    public static String getEth0Wlan0MacAddress(Context context) {
        String macAddress = "02:00:00:00:00:00";
        try {
            String interfaceMac = PrivacyApi.getInterfaceMac(context, "wlan0");
            if (interfaceMac != null && !interfaceMac.isEmpty()) {
                return interfaceMac.toLowerCase();
            }
            interfaceMac = PrivacyApi.getInterfaceMac(context, "eth0");
            if (interfaceMac == null || interfaceMac.isEmpty()) {
                interfaceMac = macAddress;
            }
            macAddress = interfaceMac.toLowerCase();
            return macAddress;
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return macAddress;
        }
    }

    public static String getHardwareAddress(Context context, NetworkInterface networkInterface) {
        try {
            // A null networkInterface throws here and yields "".
            return PrivacyApi.getMacAddress(context, networkInterface.getName());
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return "";
        }
    }

    public static String getJavaSdkVersion(Context context) {
        // Same constant that pingbacks report as "diy_sdk_version". The context argument is not
        // used.
        return "2.0.2";
    }

    public static String getLocalDfp(Context context) {
        try {
            return LocalFingerprint.getLocalFingerprint(context);
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            return PrivacyApi.getWifiMacAddressSafe(context);
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return "";
        }
    }

    public static int getNetworkType(Context context) {
        try {
            return PrivacyApi.getNetworkType(context);
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return 0;
        }
    }

    /**
     * Looks up appId in the cloud config key table and returns that entry's offset. It returns ""
     * when the config, the table or the entry is missing; a null offset is returned as null.
     */
    public static String getOfsValue(String appId) {
        try {
            if (CloudManager.cloudConfig != null) {
                if (CloudManager.cloudConfig.keys != null && CloudManager.cloudConfig.keys.get(appId) != null) {
                    return CloudManager.cloudConfig.keys.get(appId).offset;
                }
            }
            return "";
        } catch (java.lang.Throwable unused) {
            return "";
        }
    }

    public static String getRiskAppV2(Context context) {
        try {
            return PackageChecks.collectInstalledPackages(context);
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return "";
        }
    }

    public static String getRootResult(Context context) {
        try {
            return RootChecker.checkRoot(context);
        } catch (java.lang.Throwable unused) {
            return "";
        }
    }

    public static String getMultiResult(Context context) {
        try {
            // lazily create the shared detector
            if (MultiInstanceDetector.instance == null) {
                synchronized (MultiInstanceDetector.class) {
                    if (MultiInstanceDetector.instance == null) {
                        MultiInstanceDetector.instance = new MultiInstanceDetector();
                    }
                }
            }
            return MultiInstanceDetector.instance.detectMultiInstance(context);
        } catch (java.lang.Throwable unused) {
            return "";
        }
    }

    public static String getHookResult(Context context) {
        try {
            return DeviceRiskUtils.getMultiHookInfo(context);
        } catch (java.lang.Throwable unused) {
            return "";
        }
    }

    public static String getSimSerialNumber(Context context) {
        try {
            return PrivacyApi.getSimSerialNumber(context);
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return "";
        }
    }

    public static String getSubscriberId(Context context) {
        try {
            return PrivacyApi.getSubscriberId(context);
        } catch (java.lang.Throwable th) {
            com.velreren.security.fingerprint.wrapper.log.FpDebugLog.log(th.toString());
            return "";
        }
    }

    /**
     * True once cloud config has loaded, otherwise false.
     */
    public static boolean hasCloudConfig() {
        boolean hasConfig = false;
        try {
            if (CloudManager.cloudConfig != null) {
                hasConfig = true;
            }
            return hasConfig;
        } catch (java.lang.Throwable th) {
            return hasConfig;
        }
    }

    /**
     * Returns true when the check throws, so a failed privacy check counts as allowed.
     */
    public static boolean isLicensed() {
        try {
            return PrivacyApi.isAllowed();
        } catch (java.lang.Throwable unused) {
            return true;
        }
    }
}
