/*
 * Reacts to device list changes by telling a listener whether any device is known, then copies the
 * list into the adapter passed as the update argument, on the main thread.
 */
package com.iqiyi.amoeba.cast.notify;

import android.os.Handler;
import android.os.Looper;

import com.iqiyi.amoeba.cast.adapter.DeviceListAdapter;
import com.iqiyi.amoeba.cast.listener.DeviceFoundListener;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.cybergarage.upnp.Device;

/**
 * 设备变动通知对象
 */

public class DeviceObserver implements Observer {

	private Handler handler;
	private ArrayList<Device> devices;
	private DeviceFoundListener listener;

	public DeviceObserver(ArrayList<Device> devices) {
		this.handler = new Handler(Looper.getMainLooper());
		// Keeps the caller's list reference, so later reads see its current contents.
		this.devices = devices;
	}

	public void setListener(DeviceFoundListener listener) {
		this.listener = listener;
	}

	@Override
	public void update(Observable o, Object arg) {
		if (devices.size() > 0) {
			if (listener != null) {
				listener.deviceFound(true);
			}
		} else {
			if (listener != null) {
				listener.deviceFound(false);
			}
		}
		// Posting to the main looper keeps the adapter change on the UI thread even when update
		// runs on another thread.
		handler.post(() -> updateAdapter(arg));
	}

	private void updateAdapter(Object arg) {
		((DeviceListAdapter) arg).setDevices(devices);
	}
}
