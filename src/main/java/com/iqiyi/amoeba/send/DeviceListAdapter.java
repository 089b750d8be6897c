/*
 * Feeds a RecyclerView with device rows and, unless the send type is WEB, one trailing footer row
 * with a progress bar and status text. The keyword holds a selected device id: its row shows a
 * cancel label and progress sector while every other row is dimmed and disabled, and
 * notifyProgress updates only that sector through a payload bind. Touching a row stores its tag,
 * the device id, in pendingTag and feeds a shared GestureDetector whose tap callbacks hand that id
 * to ItemTapListener. The adapter keeps its own list, filled by copying in the constructor and
 * updateDevices.
 */
package com.iqiyi.amoeba.send;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.avatar.AvatarManager;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.progress.CircleProgressSector;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Adapter, to provide UI adapter between the data and device list
 */
public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids that getItemViewType returns and onCreateViewHolder switches on.
     */
    private static final int TYPE_ITEM = 256;
    private static final int TYPE_FOOTER = 257;

    private List<AmoebaDevice> devices = new ArrayList<AmoebaDevice>();
    /**
     * The footer holder last created, kept so setFooterVisible can change it later.
     */
    private FooterViewHolder footerHolder;

    private Context context;

    private GestureDetector gestureDetector;
    /**
     * Remembered so a footer created after setFooterVisible was called gets the same visibility.
     */
    private boolean footerVisible = true;
    private ItemTapListener listener = null;
    /**
     * Device id of the selected row; null means no selection and all rows enabled.
     */
    private String keyword = null;
    /**
     * Device id of the last touched row, passed to the listener by the gesture callbacks.
     */
    private String pendingTag = null;
    private SendType sendType;

    public DeviceListAdapter(Context context, List<AmoebaDevice> devices, SendType sendType) {
        this.context = context;
        this.sendType = sendType;
        this.devices.clear();
        // The guard skips addAll when the given list has no elements, leaving the copy empty.
        if (CollectionUtils.size(devices) > 0) {
            this.devices.addAll(devices);
        }
        // One detector serves every row, which is why the touched row's id is parked in
        // pendingTag.
        gestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        // A full rebind is needed because the keyword changes the look of every row, not only the
        // selected one.
        notifyDataSetChanged();
    }

    public void setFooterVisible(boolean visible) {
        // footerHolder is null until the footer row is first created; the flag stored below covers
        // that case.
        if (null != footerHolder) {
            if (visible) {
                footerHolder.progressBar.setVisibility(View.VISIBLE);
                footerHolder.statusText.setVisibility(View.VISIBLE);
            } else {
                footerHolder.progressBar.setVisibility(View.GONE);
                footerHolder.statusText.setVisibility(View.GONE);
            }
        }
        footerVisible = visible;
    }

    public void clearKeyword() {
        keyword = null;
        notifyDataSetChanged();
    }

    public void setListener(ItemTapListener listener) {
        this.listener = listener;
    }

    /**
     * Update devices and notify adapter changed
     *
     * @param devices
     */
    public void updateDevices(List<AmoebaDevice> devices, SendType sendType) {
        this.sendType = sendType;
        this.devices.clear();
        // Copies the given list, so later changes to the caller's list do not reach the adapter;
        // the new sendType also decides whether a footer row exists.
        this.devices.addAll(devices);
        notifyDataSetChanged();
    }

    public List<AmoebaDevice> getDevices() {
        return devices;
    }

    /**
     * Add a device and notify adapter its inserted
     *
     * @param device target device
     */
    public void addDeviceAtTop(AmoebaDevice device) {
        // Inserting at 0 shifts every existing row down by one.
        devices.add(0, device);
        notifyItemInserted(0);
        notifyItemRangeChanged(0, devices.size() - 1);
    }

    /**
     * Remove a device by target position
     *
     * @param position target position
     */
    public void removeDevice(int position) {
        devices.remove(position);
        notifyItemRemoved(position);
        // Removing the last device leaves no rows after it to rebind; e.g. removing position 1 of
        // 4 leaves 3 devices and rebinds positions 1 and 2.
        if (position != devices.size()) {
            notifyItemRangeChanged(position, devices.size() - position);
        }
    }

    /**
     * Notify item's progress changed
     *
     * @param progress target progress
     */
    public void notifyProgress(int progress) {
        // The progress goes as a payload, so the three-argument onBindViewHolder updates only the
        // sector instead of rebinding the whole row.
        notifyItemChanged(findKeywordPosition(), progress);
    }

    /**
     * Linear search by device id; returns -1 when keyword is null or no device matches.
     */
    private int findKeywordPosition() {
        if (null == keyword) {
            return -1;
        }
        for (int i = 0; i < CollectionUtils.size(devices); i++) {
            if (StringUtil.isEqual(keyword, devices.get(i).getDeviceId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        if (viewType != TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_item, parent, false);
            viewHolder = new DeviceViewHolder(view);
            // Only device rows get the touch handler; the footer gets none.
            view.setOnTouchListener((view1, event) -> onItemTouch(view1, event));
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_scanninng_footer, parent, false);
            viewHolder = footerHolder = new FooterViewHolder(view);
            // Applies the stored flag to the new footer.
            setFooterVisible(footerVisible);
        }
        return viewHolder;
    }

    private boolean onItemTouch(View view, MotionEvent event) {
        // The tag is the device id set in onBindViewHolder.
        pendingTag = (String) view.getTag();
        gestureDetector.onTouchEvent(event);
        // Returning true consumes every event, so the detector sees the whole gesture.
        return true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DeviceViewHolder) {
            AmoebaDevice device = devices.get(position);
            // This one id gets a fixed drawable; every other device gets an avatar chosen from its
            // checksum.
            if (StringUtil.isEqual(device.getDeviceId(), "wlan_play_device_mock_web_share_id")) {
                ((DeviceViewHolder) holder).icon.setImageResource(R.drawable.webshare_device);
            } else {
                ((DeviceViewHolder) holder).icon.setImageResource(AvatarManager.getInstance()
                        .getAvatarResId(device.getChecksum()));
            }
            ((DeviceViewHolder) holder).nameText.setText(device.getName());
            ((DeviceViewHolder) holder).itemView.setTag(device.getDeviceId());
            // Three cases: no selection leaves every row normal; the selected row shows cancel
            // text with progress reset to 0; any other row is dimmed to alpha 51 of 255, greyed
            // and disabled.
            if (null == keyword) {
                ((DeviceViewHolder) holder).icon.setImageAlpha(255);
                ((DeviceViewHolder) holder).nameText.setTextColor(context.getResources()
                        .getColor(R.color.text_color_medium_grey));
                ((DeviceViewHolder) holder).itemView.setEnabled(true);
                ((DeviceViewHolder) holder).cancelText.setVisibility(View.GONE);
                ((DeviceViewHolder) holder).progressSector.setVisibility(View.GONE);
            } else if (StringUtil.isEqual(keyword, device.getDeviceId())) {
                ((DeviceViewHolder) holder).icon.setImageAlpha(255);
                ((DeviceViewHolder) holder).nameText.setTextColor(context.getResources()
                        .getColor(R.color.text_color_medium_grey));
                ((DeviceViewHolder) holder).itemView.setEnabled(true);
                ((DeviceViewHolder) holder).cancelText.setVisibility(View.VISIBLE);
                ((DeviceViewHolder) holder).progressSector.setVisibility(View.VISIBLE);
                ((DeviceViewHolder) holder).progressSector.setProgress(0);
            } else {
                ((DeviceViewHolder) holder).icon.setImageAlpha(51);
                ((DeviceViewHolder) holder).nameText.setTextColor(context.getResources()
                        .getColor(R.color.text_color_light_grey));
                ((DeviceViewHolder) holder).itemView.setEnabled(false);
                ((DeviceViewHolder) holder).cancelText.setVisibility(View.GONE);
                ((DeviceViewHolder) holder).progressSector.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder instanceof DeviceViewHolder) {
            // Empty payloads mean a full bind; otherwise the first payload is the progress int
            // sent by notifyProgress.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                int progress = (int) payloads.get(0);
                ((DeviceViewHolder) holder).progressSector.setProgress(progress);
            }
        }
    }

    @Override
    public int getItemCount() {
        // WEB has no footer; e.g. 3 devices give 3 rows for WEB and 4 otherwise.
        if (sendType == SendType.WEB) {
            return CollectionUtils.size(devices);
        }
        return CollectionUtils.size(devices) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (sendType == SendType.WEB) {
            return TYPE_ITEM;
        }
        // The footer takes the last position; e.g. 3 devices give a count of 4, so position 3 is
        // the footer.
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    /**
     * Device item view holder
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        ImageView icon;
        TextView cancelText;
        CircleProgressSector progressSector;

        /**
         * Looks the child views up once so binds can reuse them.
         */
        public DeviceViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.device_image);
            nameText = view.findViewById(R.id.device_name);
            cancelText = view.findViewById(R.id.click_to_cancel);
            progressSector = view.findViewById(R.id.circle_progress);
        }
    }

    /**
     * Footer view holder, contains a ProgressBar and a status text view
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        TextView statusText;

        /**
         * Holds the footer views that setFooterVisible shows or hides.
         */
        public FooterViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.pb_swipe_wait);
            statusText = view.findViewById(R.id.loading_status);
        }
    }

    /**
     * Both callbacks receive the device id of the touched row.
     */
    public interface ItemTapListener {
        void onItemSingleTap(String deviceId);

        void onItemDoubleTap(String deviceId);
    }

    /**
     * A single tap is reported only once the detector rules out a double tap, so a double tap does
     * not also fire a single tap.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (null != listener) {
                // pendingTag is cleared only when a listener received it.
                listener.onItemSingleTap(pendingTag);
                pendingTag = null;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (null != listener) {
                listener.onItemDoubleTap(pendingTag);
                pendingTag = null;
            }
            return super.onDoubleTap(e);
        }
    }

    /**
     * Bounds-checked lookup that returns null for an empty list or any position outside it, the
     * footer position included.
     */
    public CommonDevice getDevice(int position) {
        if (CollectionUtils.isEmpty(devices) || position >= CollectionUtils.size(devices) || position < 0) {
            return null;
        }
        return devices.get(position);
    }
}
