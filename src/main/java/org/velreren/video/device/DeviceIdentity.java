/*
 * Contract for a named source of device identifiers, each looked up with a Context, plus a map of
 * extra key-value fields.
 */
package org.velreren.video.device;

import android.content.Context;

import java.util.Map;

/**
 * 设备身份信息
 */
public interface DeviceIdentity {
	String getName();

	String getQiyiId(Context context);

	String getImei(Context context);

	String getMacAddress(Context context);

	Map<String, String> getExtras(Context context);
}
