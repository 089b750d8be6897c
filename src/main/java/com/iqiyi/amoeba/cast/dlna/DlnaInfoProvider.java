/*
 * Tracks the DLNA devices found so far, the device chosen for casting, and an adapter to refresh.
 * addDevice and removeDevice keep the list unique by UUID, tell the control listener when the
 * current device reappears or is lost, and then pass the adapter to DeviceNotifier observers.
 * getDeviceType folds the current device's numeric name and version into a coarse category.
 */
package com.iqiyi.amoeba.cast.dlna;

import android.text.TextUtils;

import com.iqiyi.amoeba.cast.adapter.DeviceListAdapter;
import com.iqiyi.amoeba.cast.dlna2.DlnaController;
import com.iqiyi.amoeba.cast.listener.ControlStateListener;
import com.iqiyi.amoeba.cast.notify.DeviceNotifier;
import com.iqiyi.amoeba.common.log.AlogLogger;

import java.util.ArrayList;

import org.cybergarage.upnp.Device;
import org.cybergarage.util.Debug;

/**
 * 投屏信息记录对象
 */

public class DlnaInfoProvider {

	private ArrayList<Device> devices;
	private DeviceListAdapter adapter = null;
	private Device currentDevice;
	private DeviceNotifier notifier;
	private ControlStateListener listener;
	public static boolean tvDetected;

	private DlnaInfoProvider() {
		this.devices = new ArrayList<>();
		this.notifier = new DeviceNotifier();
	}

	public void setListener(ControlStateListener listener) {
		this.listener = listener;
	}

	public static DlnaInfoProvider getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * The argument must not be null, because its name is read at once; a name of 1 sets
	 * tvDetected.
	 */
	public void setCurrentDevice(Device currentDevice) {
		this.currentDevice = currentDevice;
		if (this.currentDevice.getDeviceName() == 1) {
			tvDetected = true;
		}
	}

	public Device getCurrentDevice() {
		return currentDevice;
	}

	public void clearCurrentDevice() {
		this.currentDevice = null;
	}

	public void setAdapter(DeviceListAdapter adapter) {
		this.adapter = adapter;
	}

	public DeviceNotifier getNotifier() {
		return notifier;
	}

	public void addDevice(Device device) {
		// A device whose UUID is already known replaces the old entry and moves to the end of the
		// list.
		if (indexOfUuid(device.getUUID()) == -1) {
			devices.add(device);
		} else {
			devices.remove(devices.get(indexOfUuid(device.getUUID())));
			devices.add(device);
		}
		// When the current device is seen again, the listener is told it is active and the
		// controller syncs with the new Device object; both steps are skipped if no listener is
		// set.
		if (currentDevice != null && currentDevice.getUUID().equals(device.getUUID())) {
			if (listener != null) {
				listener.onActivated();
				DlnaController.getInstance().setDeviceSync(device);
			}
		}
		notifier.notifyDevicesChanged(adapter);
	}

	public void removeDevice(Device device) {
		if (indexOfUuid(device.getUUID()) != -1) {
			devices.remove(indexOfUuid(device.getUUID()));
		}
		// Losing the current device leaves currentDevice set until clearCurrentDevice is called.
		if (currentDevice != null && device.getUUID().equals(currentDevice.getUUID())) {
			notifier.notifyObservers(true);
			AlogLogger.debug("AMB_DLNA_InfoProvider", "current device lost");
			if (listener != null) {
				listener.onDeactivated();
			}
		}
		notifier.notifyDevicesChanged(adapter);
	}

	public ArrayList<Device> getDevices() {
		return devices;
	}

	public void clearDevices() {
		devices.clear();
		notifier.notifyDevicesChanged(adapter);
	}

	/**
	 * Linear scan that returns the first position whose UUID equals the given one; null entries
	 * are skipped, and a null UUID never matches, so it gives -1.
	 */
	private int indexOfUuid(String uuid) {
		for (int i = 0; i < devices.size(); i++) {
			Device d = devices.get(i);
			if (d != null) {
				String deviceUuid = d.getUUID();
				if (uuid != null && uuid.equals(deviceUuid)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 获取投屏设备类型
	 *
	 * @return -1 无当前设备 0 未识别的设备 1 已识别的设备(类型7除外) 2 类型7的设备
	 */
	public int getDeviceType() {
		if (currentDevice == null) {
			return -1;
		}
		int dN = currentDevice.getDeviceName();

		int dV = currentDevice.getQiyiDeviceVersion();
		Debug.d("AMB_DLNA_InfoProvider", "getTypeOfD dN: " + dN + " dV: " + dV);
		int type;
		// Each case yields an internal type code that the end of the method folds into the three
		// documented results. For example, name 2 with version 0 gives 5 and so returns 1, while
		// name 1 gives 7 and so returns 2.
		switch (dN) {
			case 0: {
				String dt = currentDevice.getDeviceType();
				String desc = currentDevice.getModelDescription();
				// The description is checked before the type string, so a TVGUO description wins
				// even when the type also contains Dongle or Box.
				if (!TextUtils.isEmpty(desc) && desc.contains("TVGUO")) {
					type = 1;
					break;
				}
				if (dt.contains("Dongle")) {
					type = 2;
					break;
				}
				if (dt.contains("MediaRenderer")) {
					type = 4;
					break;
				}
				if (dt.contains("Box")) {
					type = 3;
					break;
				}
				type = -1;
				break;
			}
			case 1: {
				type = 7;
				break;
			}
			case 2: {
				if (dV == 0) {
					type = 5;
					break;
				}
				type = 1;
				break;
			}
			case 3: {
				type = 6;
				break;
			}
			case 4: {
				type = 5;
				break;
			}
			case 5:
				type = 9;
				break;
			default:
				type = -1;
				break;
		}
		if (type != -1) {
			if (type != 7) {
				return 1;
			}
			return 2;
		}
		return 0;
	}

	private static class InstanceHolder {
		private static final DlnaInfoProvider instance = new DlnaInfoProvider();
	}
}
