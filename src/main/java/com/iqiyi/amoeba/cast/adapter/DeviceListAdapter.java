/*
 * Shows DLNA devices in a RecyclerView with one name row each, painting the device that
 * DlnaInfoProvider marks as current in blue and the others in white. The adapter keeps its own
 * copy of the list, which setDevices replaces and clearDevices empties, each followed by a full
 * refresh.
 */
package com.iqiyi.amoeba.cast.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.player.R;

import java.util.ArrayList;

import org.cybergarage.upnp.Device;

/**
 * DLNA投屏设备列表adapter
 */

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	/**
	 * Private copy filled by setDevices; getDevices hands out this same list.
	 */
	private ArrayList<Device> devices = new ArrayList<>();

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createDeviceViewHolder(viewGroup, i);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindDeviceViewHolder((DeviceViewHolder) viewHolder, i);
	}

	public DeviceListAdapter(RecyclerView view) {
		context = view.getContext();
	}

	// 设置设备列表
	public void setDevices(ArrayList<Device> devs) {
		// A null argument is ignored and the current rows stay. Otherwise the contents are copied,
		// so later changes to the caller's list do not alter the adapter.
		if (devs != null) {
			devices.clear();
			devices.addAll(devs);
			notifyDataSetChanged();
		}
	}

	// 清空设备
	public void clearDevices() {
		devices.clear();
		notifyDataSetChanged();
	}

	public ArrayList<Device> getDevices() {
		return devices;
	}

	public DeviceViewHolder createDeviceViewHolder(ViewGroup viewGroup, int i) {
		// Inflated with a null parent, so the parent does not apply the row root's layout
		// parameters.
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_cast_device, null, false);
		return new DeviceViewHolder(view);
	}

	public void bindDeviceViewHolder(DeviceViewHolder holder, int position) {
		// Matching is by friendly name, so when no device is current nothing matches and every row
		// is white.
		String currentDevice = (DlnaInfoProvider.getInstance().getCurrentDevice() != null) ? DlnaInfoProvider.getInstance().getCurrentDevice().getFriendlyName() : null;
		if (devices.get(position).getFriendlyName().equals(currentDevice)) {
			holder.nameView.setTextColor(context.getResources().getColor(R.color.color_blue));
		} else {
			holder.nameView.setTextColor(context.getResources().getColor(R.color.text_color_white));
		}
		holder.nameView.setText(devices.get(position).getFriendlyName());
	}

	@Override
	public int getItemCount() {
		return devices.size();
	}

	class DeviceViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;

		private DeviceViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.tv_cast_device);
		}
	}


}
