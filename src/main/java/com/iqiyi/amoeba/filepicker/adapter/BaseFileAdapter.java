/*
 * Serves as the shared base for the picker's RecyclerView file adapters. It holds the item list,
 * the checkable and enabled flags and four listener slots that subclasses read directly when
 * binding and handling taps. Its setItems copies new tasks into its own list and reports removal
 * and insertion ranges instead of a full refresh. setCheckable, setEnabled and clearItems force a
 * full rebind.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.filepicker.sort.DirFirstNameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ItemLongClickListener longClickListener;
    public ItemClickListener clickListener;
    public ItemCheckListener checkListener;
    public ItemActionListener actionListener;
    /**
     * New adapters start non-checkable and enabled.
     */
    public boolean checkable, enabled = true;
    /**
     * Starts as an empty list, so the base methods work before any setItems call.
     */
    public List<DownloadTask> items = new ArrayList<>();

    public void setItems(List<DownloadTask> items) {
        try {
            // Sorts the current contents with DirFirstNameComparator. A failing comparison prints
            // its stack trace and is rethrown to the caller.
            Collections.sort(this.items, new DirFirstNameComparator());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // Example: replacing 5 items with 3 reports removal of positions 0 to 4, then insertion of
        // 3 at position 0.
        int insertedPosition = this.items.size();
        if (insertedPosition > 0) {
            this.items.clear();

            // 第一个参数positionStart表示的是移除数据的起始的位置，第二个参数itemCount表示移除的数据数量
            notifyItemRangeRemoved(0, insertedPosition);
        }

        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // do not reach it.
        this.items.addAll(items);
        // 第一个参数positionStart表示的是增加数据的起始的位置，第二个参数itemCount表示增加的数据数量
        notifyItemRangeInserted(0, items.size());
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setItemClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemCheckListener(ItemCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setItemActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Clears in place. The null check covers subclasses whose own setItems stored a null list.
        if (this.items != null) {
            this.items.clear();
            notifyDataSetChanged();
        }
    }

    public interface ItemLongClickListener {
        void onItemLongClick(DownloadTask file, int position);
    }

    public interface ItemClickListener{
        void onItemClick(DownloadTask file, int position, Drawable icon);
    }

    public interface ItemCheckListener {
        void onItemCheck(DownloadTask file, int position, Drawable icon);
    }

    /**
     * The more button passes the tapped view and icon; the favorite button just the task and
     * position.
     */
    public interface ItemActionListener {
        void onMoreClick(DownloadTask file, int position, View anchor, Drawable icon);
        void onFavoriteClick(DownloadTask file, int position);
    }
}
