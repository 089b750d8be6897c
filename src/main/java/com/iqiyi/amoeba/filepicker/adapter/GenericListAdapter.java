/*
 * Provides a base for ListView-style adapters over a list of any element type. It holds the list,
 * the enabled and select-mode flags and an icon tap listener for subclasses to use. Both flag
 * setters refresh the attached views.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.List;

public abstract class GenericListAdapter<T> extends BaseAdapter {
    Context context;
    List<T> items;
    /**
     * Both flags start on.
     */
    protected boolean enabled = true, selectMode = true;
    protected IconClickListener iconClickListener;

    public GenericListAdapter(Context context, List<T> items) {
        this.context = context;
        // Keeps the caller's list, so changes made on either side are shared.
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public void clearItems() {
        // Clears the list without calling notifyDataSetChanged, so attached views update only on a
        // later notify.
        items.clear();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        // The position itself serves as the id, so ids do not stay with items when the list
        // changes.
        return (long) i;
    }

    public void setIconClickListener(IconClickListener listener) {
        this.iconClickListener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean enabled) {
        this.selectMode = enabled;
        notifyDataSetChanged();
    }


    public interface IconClickListener {
        void onIconClick(final DownloadTask source, Drawable icon);
    }
}
