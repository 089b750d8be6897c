/*
 * Binds a list of search-history entries to RecyclerView rows. Each row shows the entry text with
 * a fixed history icon, plus edit and delete buttons. Row taps, edit taps and delete taps are
 * forwarded to an optional HistoryListener with the bound position, and the entry name for taps
 * and edits. When no listener is set, taps do nothing. The list is held by reference and read at
 * bind time, so whoever changes it must notify the adapter.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.HistoryItem;
import com.iqiyi.wlanplay.R;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public and shared by reference with the caller. A null list is allowed and makes
     * getItemCount report zero rows.
     */
    public List<HistoryItem> items;
    private Context context;
    private HistoryListener listener;

    public HistoryAdapter(Context context, List<HistoryItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_download_history_key, parent, false);
        return new HistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null name is replaced with an empty string on the item itself, so the text view and
        // every listener callback get a non-null keyword.
        HistoryItem item = items.get(position);
        if (item.name == null) {
            item.name = "";
        }
        // Listeners are set again on every bind because holders are recycled. Each lambda captures
        // the position and item of this particular bind.
        holder.itemView.setOnClickListener(v -> onItemClick(position, item, v));
        HistoryHolder historyHolder = (HistoryHolder) holder;
        historyHolder.editView.setOnClickListener(v -> onEditClick(position, item, v));
        historyHolder.deleteView.setOnClickListener(v -> onDeleteClick(position, v));
        historyHolder.keyText.setText(item.name);
        historyHolder.iconView.setImageResource(R.drawable.ic_history_search);
    }

    private void onItemClick(int position, HistoryItem item, View v) {
        if (listener != null) {
            listener.onItemClick(v, position, item.name);
        }
    }

    private void onEditClick(int position, HistoryItem item, View v) {
        if (listener != null) {
            listener.onEdit(v, position, item.name);
        }
    }

    private void onDeleteClick(int position, View v) {
        if (listener != null) {
            listener.onDelete(v, position);
        }
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both give zero rows. Otherwise the row count is the list size.
        return items == null || items.size() == 0 ? 0 : items.size();
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    public interface HistoryListener {
        void onItemClick(View v, int position, String keyword);

        void onEdit(View v, int position, String keyword);

        void onDelete(View v, int position);
    }

    /**
     * Caches the four views of the item_download_history_key layout so binding does not look them
     * up again.
     */
    public static class HistoryHolder extends RecyclerView.ViewHolder {

        public TextView keyText;
        public ImageView iconView;
        public ImageView editView;
        public ImageView deleteView;

        HistoryHolder(View parent) {
            super(parent);
            keyText = parent.findViewById(R.id.tv_key);
            iconView = parent.findViewById(R.id.iv_icon);
            editView = parent.findViewById(R.id.iv_edit);
            deleteView = parent.findViewById(R.id.iv_delete);
        }
    }
}
