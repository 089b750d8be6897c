/*
 * List adapter for TextHolder entries that shows each entry's text next to a clear button, which
 * removes that entry. Rows keep a holder in the view's tag. The adapter owns its own list, so
 * removals change only this copy and not the list passed to setItems.
 */
package com.iqiyi.amoeba.player.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.text.TextHolder;

import java.util.ArrayList;
import java.util.List;

public class WebsiteAdapter extends BaseAdapter {
    private List<TextHolder> items = new ArrayList<>();

    private Context context;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public WebsiteAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not seen here; the method does not notify the view itself.
     */
    public void setItems(List<TextHolder> itemsData) {
        items.clear();
        items.addAll(itemsData);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    public TextHolder getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup viewGroup) {
        WebsiteViewHolder holder;
        // A new row is inflated without a parent, and its views are looked up once and stored in
        // the tag. The head icon is hidden only at this point.
        if (null == contentView) {
            contentView = View.inflate(context, R.layout.item_website_bean, null);
            holder = new WebsiteViewHolder();
            holder.titleView = (TextView) contentView.findViewById(R.id.tv_item_website);
            holder.iconView = (ImageView) contentView.findViewById(R.id.iv_item_head_icon);
            holder.clearView = (ImageView) contentView.findViewById(R.id.iv_item_clear_website);
            holder.iconView.setVisibility(View.INVISIBLE);

            contentView.setTag(holder);
        } else {
            holder = (WebsiteViewHolder) contentView.getTag();
        }
        // bound on every call so a recycled row removes its current position
        holder.clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entry at the position captured when the row was bound, then redraws
                // so the remaining rows move up.
                items.remove(position);
                notifyDataSetChanged();
            }
        });
        TextHolder textHolder = getItemAt(position);

        holder.titleView.setText(textHolder.getText());
        return contentView;
    }

    private class WebsiteViewHolder {
        private TextView titleView;
        private ImageView iconView;
        private ImageView clearView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
