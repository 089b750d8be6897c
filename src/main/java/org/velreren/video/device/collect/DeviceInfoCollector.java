/*
 * Builds a DeviceInfo2 snapshot in one synchronous pass, filling each field from a helper or a
 * Build constant. The fields cover stored and cloud identifiers, telephony and network ids,
 * display, memory and storage metrics, app parameters, the installed package list and the OAID.
 * Nothing here catches exceptions, so one helper that throws aborts the whole collection.
 */
package org.velreren.video.device.collect;

import android.content.Context;
import android.os.Build;

import com.velreren.baselib.privacy.PrivacyHelper;

import org.velreren.video.DeviceIdProvider;
import org.velreren.video.device.helper.CommonParams;
import org.velreren.video.device.helper.IqidStore;
import org.velreren.video.device.model.DeviceInfo2;
import org.velreren.video.util.DeviceBuildUtils;
import org.velreren.video.util.SystemUtils;
import org.velreren.video.util.app.AppInfoUtils;
import org.velreren.video.util.oaid.OaidProvider;

/**
 * 采集设备信息
 */

public class DeviceInfoCollector {
	/**
	 * Returns a new object on each call and caches nothing, so every call repeats all lookups,
	 * including the installed package list.
	 */
	public static DeviceInfo2 collect(Context context) {
		DeviceInfo2 info = new DeviceInfo2();
		info.iqid = IqidStore.getCloudIqid(context);
		info.deviceId = DeviceIdProvider.getDeviceId(context);
		info.imei = SystemUtils.getImei(context);
		info.androidId = SystemUtils.getAndroidId(context);
		info.wifiMac = SystemUtils.getWifiMac(context);
		info.macAddress = PrivacyHelper.getWhiteMacAddress(context);
		info.cpuAbi = SystemUtils.getCpuAbi(context);
		// These Build fields are static constants read directly rather than through a helper.
		info.product = Build.PRODUCT;
		info.display = Build.DISPLAY;
		info.xdpi = DeviceBuildUtils.getXdpi(context);
		info.ydpi = DeviceBuildUtils.getYdpi(context);
		info.board = Build.BOARD;
		info.cpuName = DeviceBuildUtils.getCpuName();
		info.brand = Build.BRAND;
		info.screenSize = DeviceBuildUtils.getScreenSize(context);
		info.manufacturer = Build.MANUFACTURER;
		info.osVersion = DeviceBuildUtils.getOsVersion();
		info.storageSize = DeviceBuildUtils.getStorageSize(context);
		info.memorySize = DeviceBuildUtils.getMemorySize();
		info.hwVersion = DeviceBuildUtils.getHardwareVersion();
		info.appKey = CommonParams.getAppKey();
		info.resolution = SystemUtils.getResolution(context);
		info.commonDeviceId = CommonParams.getDeviceId(context);
		info.model = SystemUtils.getModel();
		// Taken from the Context passed in, so the value depends on which app's Context the caller
		// supplies.
		info.packageName = context.getPackageName();
		info.apkList = AppInfoUtils.getInstalledApkList(context);
		info.oaid = OaidProvider.getOaid(context);
		info.qyid = CommonParams.getQyId(context);
		info.platformId = CommonParams.getPlatformId(context);
		info.cachedIqid = DeviceIdProvider.getCachedIqid(context);
		return info;
	}
}
