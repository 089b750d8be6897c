/*
 * Lets observers subscribe to device list changes and hands each one the device list adapter
 * whenever notifyDevicesChanged runs.
 */
package com.iqiyi.amoeba.cast.notify;

import com.iqiyi.amoeba.cast.adapter.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 设备信息通知对象
 */

public class DeviceNotifier extends Observable {

	/**
	 * This list is separate from Observable's own registry; notifyDevicesChanged walks it
	 * directly, so no setChanged call is needed.
	 */
	private List<Observer> observers;

	public DeviceNotifier() {
		this.observers = new ArrayList<>();
	}

	@Override
	public void addObserver(Observer o) {
		observers.add(o);
	}

	@Override
	public void deleteObserver(Observer o) {
		observers.remove(o);
	}

	public void notifyDevicesChanged(DeviceListAdapter adapter) {
		for (Observer o : observers) {
			o.update(this, adapter);
		}
	}
}
