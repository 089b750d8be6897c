/*
 * Shows a list of CardData rows in a RecyclerView, each with a title, a directory path and a
 * checkbox that mirrors the card's expanded flag. The adapter keeps its own list, filled at
 * construction. updateItem replaces one entry and asks for a partial rebind with a payload, so
 * bindWithPayloads refreshes only the checkbox instead of the whole row. A checkbox click only
 * reports the row position to an optional OnItemCheckListener; the shown state changes when
 * updateItem is later called with a new card.
 */
package com.iqiyi.amoeba.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.CardData;
import com.iqiyi.amoeba.common.data.TabType;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HidedCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter owns this list, separate from the caller's, so later changes to the caller's
     * list do not reach the rows except through updateItem.
     */
    private List<CardData> items = new ArrayList<>();
    private Context context;

    static class HidedCardViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView pathText;
        CheckBox checkBox;

        HidedCardViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_card_title);
            pathText = (TextView) itemView.findViewById(R.id.tv_full_directory);
            checkBox = itemView.findViewById(R.id.checkbox_hided);
        }
    }

    public HidedCardAdapter(Context context, List<CardData> data) {
        this.context = context;
        // A null or empty list leaves the adapter with zero rows.
        if (CollectionUtils.isNotEmpty(data)) {
            items.addAll(data);
        }
    }

    public void setOnItemCheckListener(OnItemCheckListener itemCheckListener) {
        listener = itemCheckListener;
    }

    public void updateItem(int position, CardData data) {
        items.set(position, data);
        // The non-null payload sends the rebind to the checkbox-only branch of bindWithPayloads
        // instead of a full bind.
        notifyItemChanged(position, "CheckStatus");
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.size(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((HidedCardViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        bindWithPayloads((HidedCardViewHolder) holder, position, payloads);
    }

    public HidedCardViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_hided_card_in_settings, parent, false);
        return new HidedCardViewHolder(view);
    }

    public void bindViewHolder(HidedCardViewHolder holder, int position) {

        CardData card = items.get(position);
        // On a null entry the recycled views keep whatever they showed before.
        if (card == null)
            return;

        // Record cards show a fixed localized title, and every other card type shows its own
        // title.
        switch (TabType.fromValue(card.getCardType())) {
            case RECORD:
                holder.titleText.setText(context.getString(R.string.home_page_video_card_record));
                break;
            default:
                holder.titleText.setText(card.getTitle());
        }
        String fullDirectory = card.getFullDirectory();
        // Each path separator becomes a semicolon plus a newline, so a value like a:b (colon being
        // the separator on Android) shows as "a;" and "b" on two lines.
        holder.pathText.setText(fullDirectory.replace(File.pathSeparator, ";\n"));
        holder.checkBox.setChecked(card.isExpanded());
        // The click handler captures the position at bind time and is set again on every full
        // bind.
        holder.checkBox.setOnClickListener((View view) -> onItemChecked(position, view));
    }

    private void onItemChecked(int pos, View view) {
        if (listener != null) {
            listener.onItemCheck(pos);
        }
    }

    public void bindWithPayloads(HidedCardViewHolder holder, int position, List<Object> payloads) {
        // Empty payloads or a null card fall back to a full bind; otherwise only the checked state
        // is applied again.
        if (payloads.isEmpty() || items.get(position) == null) {
            bindViewHolder(holder, position);
        } else {
            holder.checkBox.setChecked(items.get(position).isExpanded());
        }
    }

    /**
     * Receives the adapter position of the checkbox that was clicked.
     */
    public interface OnItemCheckListener {
        void onItemCheck(int index);
    }

    private OnItemCheckListener listener;
}
