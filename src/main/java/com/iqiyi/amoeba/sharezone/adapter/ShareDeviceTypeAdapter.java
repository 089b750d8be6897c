/*
 * Shows share groups as a vertical list where each row has a title taken from the group's path and
 * a nested list of that group's files. Each time a group is bound, a fresh child ShareFileAdapter
 * is built for it. The child gets this adapter's checkable flag and its click and check listeners.
 * Because these are copied at bind time, set the listeners before the groups are bound, or rebind
 * afterwards. setItems and setCheckable both call notifyDataSetChanged, so every nested list is
 * rebuilt.
 */
package com.iqiyi.amoeba.sharezone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.sharezone.model.ShareGroup;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class ShareDeviceTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * setItems replaces this list as a whole, and it may be null, in which case getItemCount
     * reports no rows.
     */
    public List<ShareGroup> items = new ArrayList<>();
    private Context context;
    /**
     * Passed into each child adapter at bind time, so a change only shows after a rebind, which
     * setCheckable triggers.
     */
    boolean checkable;

    public ShareDeviceTypeAdapter(Context context, boolean checkable) {
        this.context = context;
        this.checkable = checkable;
    }

    public void setItems(List<ShareGroup> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_share_device_type, parent, false);
        return new DeviceTypeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DeviceTypeHolder typeHolder = (DeviceTypeHolder) holder;
        // A null group is skipped, and the holder's title and nested list are not touched.
        ShareGroup item = items.get(position);
        if (item != null) {
            // A new layout manager and a new child adapter are made on every bind, so a recycled
            // holder never keeps the previous group's nested adapter.
            LinearLayoutManager linearLayoutManager = new NoBugLinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            typeHolder.itemList.setLayoutManager(linearLayoutManager);
            ShareFileAdapter adapter = new ShareFileAdapter(context, checkable);
            adapter.setClickListener(itemListener);
            adapter.setCheckListener(checkListener);
            // The child adapter is given the group's own file list directly, before setAdapter, so
            // the nested list already has its files on its first layout.
            adapter.items = item.files;
            typeHolder.titleView.setText(item.path);
            typeHolder.itemList.setAdapter(adapter);
        }
    }

    public void setCheckListener(ShareFileAdapter.ItemCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setItemListener(ShareFileAdapter.ItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Copied into child adapters only when they are bound; groups that are already bound keep the
     * listener they had.
     */
    public ShareFileAdapter.ItemClickListener itemListener;

    public ShareFileAdapter.ItemCheckListener checkListener;

    @Override
    public int getItemCount() {
        // Returns 0 both for a null list and for an empty one.
        return items == null || items.size() == 0 ? 0 : items.size();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    static class DeviceTypeHolder extends RecyclerView.ViewHolder {

        RecyclerView itemList;

        TextView titleView;

        DeviceTypeHolder(View itemView) {
            super(itemView);
            itemList = itemView.findViewById(R.id.rv);
            titleView = itemView.findViewById(R.id.tip);
        }
    }
}
