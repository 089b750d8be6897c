/*
 * RecyclerView adapter that renders one row per TransferDevice: an avatar, a name, and a line
 * combining the total size of the device's file lists with its last-active date. Web-share entries
 * are matched by device id and get a fixed icon and label instead of AvatarManager's avatar and
 * the device name. Clicks and long clicks are forwarded, with the bound position, to the
 * OnItemClickListener set through setOnItemClickListener.
 */
package com.iqiyi.amoeba.records;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.avatar.AvatarManager;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.sdk.persistent.TransferDevice;
import com.iqiyi.amoeba.sdk.persistent.TransferFileList;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class ConnectedDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private OnItemClickListener listener;
  /**
   * Assigned by reference in the constructor and in setDevices, so the adapter reads the caller's
   * list object directly.
   */
  private List<TransferDevice> devices = new ArrayList<>();
  private Context context;

  public ConnectedDeviceAdapter(Context context, List<TransferDevice> devices) {
    this.context = context;
    this.devices = devices;
  }

  /**
   * Replaces the whole list and calls notifyDataSetChanged, so every visible row is rebound with
   * no per-item diff.
   */
  public void setDevices(List<TransferDevice> devices) {
    this.devices = devices;
    notifyDataSetChanged();
  }

  @Override public int getItemCount() {
    return CollectionUtils.size(devices);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_connect_device, parent, false);
    return new ConnectedDeviceViewHolder(view);
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    TransferDevice device = devices.get(position);
    // A null entry returns before both the binding and the listener setup, so a recycled holder
    // keeps whatever it showed before.
    if (device == null) return;
    if (holder instanceof ConnectedDeviceViewHolder) {
      // Sums getTotalBytes over all file lists; for example, lists of 1,000 and 2,500 bytes give
      // 3,500, which formatFileSize renders for the info line.
      long totalBytes = 0;
      List<TransferFileList> fileLists = device.getFileLists();
      for (TransferFileList fileList : fileLists) {
        totalBytes += fileList.getTotalBytes();
      }
      if (StringUtil.isEqual(device.getDeviceId(), TransferDevice.WEB_SHARE_DEVICE_ID)) {
        ((ConnectedDeviceViewHolder) holder).avatarView.setImageResource(R.drawable.webshare_device);
        ((ConnectedDeviceViewHolder) holder).nameView.setText(R.string.webshare);
      } else {
        ((ConnectedDeviceViewHolder) holder).avatarView.setImageResource(
            AvatarManager.getInstance().getAvatarResId(device.getDeviceType()));
        ((ConnectedDeviceViewHolder) holder).nameView.setText(device.getDeviceName());
      }
      // The last-active time is formatted with the text_time_format pattern and combined with the
      // size through the last_connect_date string.
      String date = MediaFileUtils.formatDate(device.getLastActive().getTime(),
          context.getResources().getString(R.string.text_time_format));
      String extraInfo =
          context.getString(R.string.last_connect_date, MediaFileUtils.formatFileSize(totalBytes),
              date);

      ((ConnectedDeviceViewHolder) holder).dateView.setText(extraInfo);
    }

    // Listeners are reattached on every bind and capture the position passed to that bind. The
    // click listener is attached only when one is registered.
    if (listener != null) {
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          listener.onItemClick(holder.itemView, position);
        }
      });
    }
    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
      // Returning true consumes the long press, so it does not also fire a click.
      @Override public boolean onLongClick(View v) {
        listener.onItemLongClick(holder.itemView, position);
        return true;
      }
    });
  }

  /**
   * Holds the three child views of item_connect_device, found once per holder and reused on each
   * bind.
   */
  class ConnectedDeviceViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    ImageView avatarView;
    TextView dateView;

    private ConnectedDeviceViewHolder(View itemView) {
      super(itemView);
      avatarView = (ImageView) itemView.findViewById(R.id.connected_avatar);
      nameView = (TextView) itemView.findViewById(R.id.connected_name);
      dateView = (TextView) itemView.findViewById(R.id.connected_date);
    }
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  /**
   * Every row uses the same layout, so a single view type is enough.
   */
  @Override public int getItemViewType(int position) {
    return 0;
  }

  public interface OnItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
  }
}
