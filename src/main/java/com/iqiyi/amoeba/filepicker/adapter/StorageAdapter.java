/*
 * Lists storage locations (PathEntry) as rows with an icon, title and path, and reports row taps
 * to a StorageItemClickListener with the row view and position. Entries of kind 2 get the root
 * storage icon and a colored path prefix; all other entries get the folder icon. setItems replaces
 * the contents of the adapter's list in place, reporting removal and insertion ranges rather than
 * a full refresh.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.model.PathEntry;

import java.util.List;

public class StorageAdapter extends RecyclerView.Adapter {
    /**
     * This is the list passed to the constructor. setItems modifies it in place, and getItems
     * returns this same list.
     */
    private List<PathEntry> items;
    private Context context;
    private StorageItemClickListener clickListener;

    public StorageAdapter(Context context, List<PathEntry> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<PathEntry> items) {
        // Example: 4 old entries and 2 new ones report removal of positions 0 to 3, then insertion
        // of 2 at position 0.
        int insertedPosition = this.items.size();
        if (insertedPosition > 0) {
            this.items.clear();
            // 第一个参数positionStart表示的是移除数据的起始的位置，第二个参数itemCount表示移除的数据数量
            notifyItemRangeRemoved(0, insertedPosition);
        }

        // The parameter holds the new entries; its elements are copied into the adapter's own
        // list.
        this.items.addAll(items);
        // 第一个参数positionStart表示的是增加数据的起始的位置，第二个参数itemCount表示增加的数据数量
        notifyItemRangeInserted(0, items.size());
    }

    public List<PathEntry> getItems() {
        // Returns the live list, not a copy.
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStorageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((StorageViewHolder) holder, position);
    }

    /**
     * Every row uses one layout, so viewType is not used.
     */
    public StorageViewHolder createStorageViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_storage_item, parent, false);
        return new StorageViewHolder(view);
    }

    public void bindItem(StorageViewHolder holder, int position) {
        // The position is fixed at bind time and passed unchanged to the listener.
        holder.itemView.setOnClickListener((view) -> handleItemClick(holder, position, view));
        holder.pathView.setText(items.get(position).getPath());
        holder.titleView.setText(items.get(position).getTitle());
        // kind 2 is shown as root storage, with its path prefix highlighted
        if (items.get(position).kind == 2) {

            SpannableString spannableString = new SpannableString(items.get(position).getPath());
            // The color covers the path from its start up to, but not including, the first slash.
            // Example: for the path "abc/def", indexOf returns 3, so "abc" is colored.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#cc1aa1f7")), 0, items.get(position).getPath().indexOf("/"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.pathView.setText(spannableString);
            holder.iconView.setImageResource(R.drawable.ic_root_storage);
        } else {
            holder.iconView.setImageResource(R.drawable.ic_item_folder);
        }
    }

    private void handleItemClick(StorageViewHolder holder, int position, View view) {
        // Reports the row's itemView, not the tapped view, along with the bind-time position.
        if (clickListener != null) clickListener.onItemClick(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItemClickListener(StorageItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface StorageItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Its fields are filled once from the inflated layout and are read only by bindItem.
     */
    class StorageViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView pathView, titleView;

        StorageViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.ic_icon);
            pathView = view.findViewById(R.id.files_num);
            titleView = view.findViewById(R.id.file_type_title);
        }
    }
}
