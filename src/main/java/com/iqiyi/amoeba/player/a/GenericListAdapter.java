/*
 * Base list adapter that holds a typed item list and a context for its subclasses. It answers
 * count, item and id from that list, and each row's id is its position.
 */
package com.iqiyi.amoeba.player.a;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericListAdapter<T> extends BaseAdapter {

    protected List<T> items;

    protected Context context;

    public GenericListAdapter(Context context)
    {
        this.context = context;
        items = new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Keeps the caller's list itself rather than a copy, then refreshes the attached views.
     */
    public void setItems(List<T> newItems)
    {
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
