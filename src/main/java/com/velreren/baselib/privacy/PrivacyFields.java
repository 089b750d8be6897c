/*
 * Keeps one shared access descriptor for each sensitive value and hands them out through static
 * getters. Each descriptor is built from a field name, a permission string (empty where none is
 * given), a boolean flag, a level number from 1 to 4 and a last argument that is empty, null,
 * zero, an empty list or a fixed MAC string. The fields are grouped by that level number. Each
 * getter returns the field itself, so every caller in the process works with the same instance.
 */
package com.velreren.baselib.privacy;

import android.Manifest;

import java.util.ArrayList;

import com.velreren.baselib.privacy.visit.ApplicationInfoAccess;
import com.velreren.baselib.privacy.visit.ClipDataAccess;
import com.velreren.baselib.privacy.visit.ClipDescriptionAccess;
import com.velreren.baselib.privacy.visit.IntAccess;
import com.velreren.baselib.privacy.visit.PackageInfoAccess;
import com.velreren.baselib.privacy.visit.StringAccess;

/**
 * 集中定义的敏感字段信息
 */
public class PrivacyFields {

    /**
     * Level 1 covers the device and subscriber identifiers plus hardwareAddress. The flag is true
     * on the two index variants and on hardwareAddress, which is the only one here with an empty
     * permission string.
     */
    private static volatile StringAccess deviceId = new StringAccess("deviceId", Manifest.permission.READ_PHONE_STATE, false, 1, "");
    private static volatile StringAccess deviceIdIndex = new StringAccess("deviceIdIndex", Manifest.permission.READ_PHONE_STATE, true, 1, "");
    private static volatile StringAccess subscriberId = new StringAccess("subscriberId", Manifest.permission.READ_PHONE_STATE, false, 1, "");
    private static volatile StringAccess subscriberIdIndex = new StringAccess("subscriberIdIndex", Manifest.permission.READ_PHONE_STATE, true, 1, "");
    private static volatile StringAccess hardwareAddress = new StringAccess("hardwareAddress", "", true, 1, "");

    /**
     * Level 2 entries mostly use READ_PHONE_STATE. wifiMacAddress uses ACCESS_WIFI_STATE, and its
     * last argument is the first value in PrivacyApi.FAKE_MAC_ADDRESSES. androidId carries no
     * permission.
     */
    private static volatile StringAccess wifiMacAddress = new StringAccess("wifiMacAddress", Manifest.permission.ACCESS_WIFI_STATE, false, 2, "02:00:00:00:00:00");
    private static volatile StringAccess imei = new StringAccess("imei", Manifest.permission.READ_PHONE_STATE, false, 2, "");
    private static volatile StringAccess imeiIndex = new StringAccess("imeiIndex", Manifest.permission.READ_PHONE_STATE, true, 2, "");
    private static volatile StringAccess deviceSoftwareVersion = new StringAccess("deviceSoftwareVersion", Manifest.permission.READ_PHONE_STATE, false, 2, "");
    private static volatile StringAccess line1Number = new StringAccess("line1Number", Manifest.permission.READ_PHONE_STATE, false, 2, "");
    private static volatile StringAccess meid = new StringAccess("meid", Manifest.permission.READ_PHONE_STATE, false, 2, "");
    private static volatile StringAccess meidIndex = new StringAccess("meidIndex", Manifest.permission.READ_PHONE_STATE, true, 2, "");
    private static volatile StringAccess simSerialNumber = new StringAccess("simSerialNumber", Manifest.permission.READ_PHONE_STATE, false, 2, "");
    private static volatile StringAccess voiceMailNumber = new StringAccess("voiceMailNumber", Manifest.permission.READ_PHONE_STATE, false, 2, "");
    private static volatile StringAccess androidId = new StringAccess("androidId", "", false, 2, "");

    /**
     * Level 3 entries carry no permission. The two clip entries take null as the last argument,
     * while the installed-package and installed-application entries each get their own new empty
     * list and have the flag set.
     */
    private static volatile ClipDataAccess primaryClip = new ClipDataAccess("primaryClip", "", false, 3, null);
    private static volatile ClipDescriptionAccess primaryClipDescription = new ClipDescriptionAccess("primaryClipDescription", "", false, 3, null);
    private static volatile PackageInfoAccess installedPackages = new PackageInfoAccess("installedPackages", "", true, 3, new ArrayList<>());
    private static volatile ApplicationInfoAccess installedApplications = new ApplicationInfoAccess("installedApplications", "", true, 3, new ArrayList<>());

    /**
     * Level 4 entries. networkType's last argument, 0, is the same value PrivacyApi.getNetworkType
     * returns when the provider value is empty or cannot be parsed.
     */
    private static volatile StringAccess ssid = new StringAccess("ssid", "", false, 4, "");
    private static volatile StringAccess bssid = new StringAccess("bssid", "", false, 4, "");
    private static volatile IntAccess networkType = new IntAccess("networkType", Manifest.permission.READ_PHONE_STATE, false, 4, 0);

    public static StringAccess getDeviceId() {
        return deviceId;
    }

    public static StringAccess getDeviceIdIndex() {
        return deviceIdIndex;
    }

    public static StringAccess getDeviceSoftwareVersion() {
        return deviceSoftwareVersion;
    }

    public static StringAccess getHardwareAddress() {
        return hardwareAddress;
    }

    public static StringAccess getImei() {
        return imei;
    }

    public static StringAccess getImeiIndex() {
        return imeiIndex;
    }

    public static StringAccess getLine1Number() {
        return line1Number;
    }

    public static StringAccess getMeid() {
        return meid;
    }

    public static StringAccess getMeidIndex() {
        return meidIndex;
    }

    /**
     * This is the only IntAccess entry; the others are string, clip or package-list descriptors.
     */
    public static IntAccess getNetworkType() {
        return networkType;
    }

    public static StringAccess getSimSerialNumber() {
        return simSerialNumber;
    }

    public static StringAccess getSubscriberId() {
        return subscriberId;
    }

    public static StringAccess getSubscriberIdIndex() {
        return subscriberIdIndex;
    }

    public static StringAccess getVoiceMailNumber() {
        return voiceMailNumber;
    }

    public static StringAccess getWifiMacAddress() {
        return wifiMacAddress;
    }

    public static StringAccess getAndroidId() {
        return androidId;
    }

    public static ClipDataAccess getPrimaryClip() {
        return primaryClip;
    }

    public static ClipDescriptionAccess getPrimaryClipDescription() {
        return primaryClipDescription;
    }

    public static PackageInfoAccess getInstalledPackages() {
        return installedPackages;
    }

    public static ApplicationInfoAccess getInstalledApplications() {
        return installedApplications;
    }

    public static StringAccess getSsid() {
        return ssid;
    }

    public static StringAccess getBssid() {
        return bssid;
    }
}
