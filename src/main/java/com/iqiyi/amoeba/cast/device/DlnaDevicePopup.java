/*
 * Shows a popup list of the DLNA devices held by DlnaInfoProvider and connects the one the user
 * taps. Opening the popup registers it as an observer of the provider's notifier, so each
 * notification re-reads the device list on the UI thread, and dismissing the popup unregisters it.
 * A tap goes through selectDevice. That method closes the popup and then either reports the
 * already-current device as connected to the ConnectionListener, or makes the tapped device
 * current and asks DlnaController to connect it.
 */
package com.iqiyi.amoeba.cast.device;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.cast.adapter.DeviceListAdapter;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.dlna2.DlnaController;
import com.iqiyi.amoeba.cast.listener.ConnectionListener;
import com.iqiyi.amoeba.cast.listener.DeviceSelectedListener;
import com.iqiyi.amoeba.cast.listener.RecyclerItemTouchListener;
import com.iqiyi.amoeba.player.R;

import org.cybergarage.upnp.Device;

import java.util.Observable;
import java.util.Observer;

/**
 * 投屏设备选择弹窗：列出搜索到的设备，点击后连接该设备
 */
public class DlnaDevicePopup implements Observer {

	private final Activity activity;
	private final boolean fromPlayer;
	private DeviceSelectedListener selectListener;
	private ConnectionListener connectionListener;
	/**
	 * When true, picking the device that is already current connects it again instead of only
	 * reporting it as connected.
	 */
	private boolean switching;
	private PopupWindow popup;
	private DeviceListAdapter adapter;
	private TextView emptyText;

	public DlnaDevicePopup(Activity activity, boolean fromPlayer) {
		this.activity = activity;
		this.fromPlayer = fromPlayer;
	}

	public void setDeviceSelectListener(DeviceSelectedListener listener) {
		this.selectListener = listener;
	}

	/**
	 * Shows the device list next to the anchor (at the right edge in landscape, at the bottom
	 * otherwise). Picking a device makes it current and connects it; the result goes to listener.
	 */
	public void showDevicePopup(View anchor, boolean landscape, ConnectionListener listener, boolean switching) {
		this.connectionListener = listener;
		this.switching = switching;
		// The controller gets the same listener that selectDevice calls directly on its shortcut
		// path, so both outcomes reach one listener.
		DlnaController.getInstance().setConnectListener(listener);
		View content = LayoutInflater.from(activity).inflate(R.layout.cast_device_popup, null, false);
		RecyclerView list = content.findViewById(R.id.cast_device_list);
		emptyText = content.findViewById(R.id.cast_device_empty);
		list.setLayoutManager(new LinearLayoutManager(activity));
		adapter = new DeviceListAdapter(list);
		list.setAdapter(adapter);
		list.addOnItemTouchListener(new RecyclerItemTouchListener(list, new RecyclerItemTouchListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Bounds check, because the touch position may not match the adapter's device list
				// after a refresh has replaced it.
				if (position >= 0 && position < adapter.getDevices().size()) {
					selectDevice(adapter.getDevices().get(position));
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		}));
		// The observer is added before the first refresh, so a notification arriving between the
		// first read and the display still triggers another refresh.
		DlnaInfoProvider.getInstance().setAdapter(adapter);
		DlnaInfoProvider.getInstance().getNotifier().addObserver(this);
		refresh();
		// In landscape the popup is a full-height column shown at the end edge; otherwise it is a
		// full-width strip at the bottom. It is focusable, so touches outside close it.
		popup = new PopupWindow(content,
				landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
				landscape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0xCC000000));
		popup.setOutsideTouchable(true);
		// Without this removal the notifier would keep calling update on a closed popup and keep
		// this object reachable.
		popup.setOnDismissListener(() -> DlnaInfoProvider.getInstance().getNotifier().deleteObserver(this));
		popup.showAtLocation(anchor, landscape ? Gravity.END : Gravity.BOTTOM, 0, 0);
	}

	public boolean isShowing() {
		return popup != null && popup.isShowing();
	}

	public void dismiss() {
		if (popup != null) {
			popup.dismiss();
		}
	}

	/**
	 * The current device picked again outside a switch just reports connected; any other pick
	 * connects the device.
	 */
	void selectDevice(Device device) {
		Device current = DlnaInfoProvider.getInstance().getCurrentDevice();
		// Dismissing first also removes the observer through the dismiss listener, before any
		// connect starts.
		dismiss();
		// The connect is skipped only when not switching, not opened from the player, and the
		// picked UUID equals the current device's non-null UUID; in every other case the device is
		// connected.
		if (!switching && current != null && current.getUUID() != null && current.getUUID().equals(device.getUUID())
				&& !fromPlayer) {
			if (connectionListener != null) {
				connectionListener.onConnected(true);
			}
			return;
		}
		DlnaInfoProvider.getInstance().setCurrentDevice(device);
		DlnaController.getInstance().connectDevice(device, selectListener, true);
	}

	private void refresh() {
		if (adapter == null) {
			return;
		}
		adapter.setDevices(DlnaInfoProvider.getInstance().getDevices());
		if (emptyText != null) {
			emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// Notifications may arrive off the main thread, so the adapter and the empty label are
		// updated on the UI thread.
		activity.runOnUiThread(this::refresh);
	}
}
