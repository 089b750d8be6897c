/*
 * Shows a list of PickerItem titles as directory rows, inflating one layout per row and forwarding
 * taps to a DirectoryItemClickListener set after construction. The row whose title equals the
 * file_picker_file string is treated as the root entry and hides its arrow, while every other row
 * shows it. The items list is public and is read directly on each bind, so callers that change it
 * must notify the adapter themselves.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.model.PickerItem;

import java.util.List;

public class FileListAdapter2 extends RecyclerView.Adapter<FileListAdapter2.FileViewHolder> {

    public List<PickerItem> items;
    private DirectoryItemClickListener clickListener;
    private Context context;

    public FileListAdapter2(Context context, List<PickerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.file_selector_item_file_directory, viewGroup, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int i) {
        // The position captured here is the one at bind time, and with no listener set the tap is
        // ignored.
        holder.itemView.setOnClickListener(view -> onItemClicked(holder, i, view));
        boolean isRoot = context.getString(R.string.file_picker_file).equals(items.get(i).title);
        holder.arrowView.setVisibility(isRoot ? View.GONE : View.VISIBLE);
        holder.nameView.setText(items.get(i).title);
    }

    private void onItemClicked(FileViewHolder holder, int position, View view) {
        if (clickListener != null) {
            clickListener.onItemClick(holder.itemView, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows nothing until items are given.
        return items == null ? 0 : items.size();
    }

    public void setOnItemClickListener(DirectoryItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface DirectoryItemClickListener {
        void onItemClick(View view, int position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {

        private ImageView arrowView;
        private TextView nameView;

        FileViewHolder(View view) {
            super(view);

            arrowView = view.findViewById(R.id.iv_arrow);
            nameView = view.findViewById(R.id.tv_name);
        }
    }
}
