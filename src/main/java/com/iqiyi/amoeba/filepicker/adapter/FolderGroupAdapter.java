/*
 * Shows a list of folder groups, each row holding a title with its item count above a nested
 * vertical RecyclerView of that group's files. onBindViewHolder gives each row holder its own
 * SelectedFileAdapter on first bind and later refills that same adapter through setData, so the
 * file rows themselves are drawn by SelectedFileAdapter. The click and delete listeners stored
 * here are handed to an inner adapter only when it is created, so they must be set before rows are
 * first bound.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.TaskGroup;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.filepicker.R;

import java.util.ArrayList;
import java.util.List;

public class FolderGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced wholesale by setFolders, which redraws every row; if it is set to null,
     * getItemCount reports 0.
     */
    public List<TaskGroup> folders = new ArrayList<>();
    public SelectedFileAdapter.OnItemDeleteListener deleteListener;
    public SelectedFileAdapter.OnItemClickListener clickListener;
    /**
     * Passed to each inner adapter and decides whether its file rows show a remove button.
     */
    boolean deletable;
    private Context context;

    public FolderGroupAdapter(Context contet, boolean deletable) {
        this.deletable = deletable;
        this.context = contet;
    }

    public void setFolders(List<TaskGroup> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View onView = LayoutInflater.from(context).inflate(R.layout.item_group_folder, parent, false);
        return new FolderViewHolder(onView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FolderViewHolder viewHolder = (FolderViewHolder) holder;
        TaskGroup taskGroup = folders.get(position);
        if (taskGroup != null) {
            // A recycled holder keeps its inner adapter, so only the items, the folder path as
            // title and the deletable flag are swapped in; the listeners it got at creation stay.
            if (viewHolder.adapter == null) {
                SelectedFileAdapter adapter = new SelectedFileAdapter(context, deletable);
                adapter.setFiles(taskGroup.items);
                adapter.setOnItemDeleteListener(deleteListener);
                adapter.setOnItemClickListener(clickListener);
                adapter.files = taskGroup.items;
                viewHolder.adapter = adapter;
                viewHolder.recyclerView.setAdapter(viewHolder.adapter);
            } else {
                viewHolder.adapter.setData(taskGroup.items, taskGroup.path, deletable);
                viewHolder.recyclerView.setAdapter(viewHolder.adapter);
            }
            // Example: a group named Docs with three items shows "Docs(3)", and one with null
            // items shows "Docs(0)".
            viewHolder.titleView.setText(taskGroup.name + "(" + (taskGroup.items == null ? 0 : taskGroup.items.size()) + ")");
        }

    }

    public void setOnItemDeleteListener(SelectedFileAdapter.OnItemDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setOnItemClickListener(SelectedFileAdapter.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        if (folders != null && folders.size() != 0) return folders.size();
        return 0;
    }

    static class FolderViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        TextView titleView;
        SelectedFileAdapter adapter;

        FolderViewHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.rv);
            titleView = itemView.findViewById(R.id.tip);
            LinearLayoutManager linearLayoutManager = new NoBugLinearLayoutManager(itemView.getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            // Lets the inner list recycle its child views when it is detached from the window, so
            // they can be reused as outer rows scroll.
            linearLayoutManager.setRecycleChildrenOnDetach(true);
        }
    }
}
