/*
 * Shows TaskGroups as titled sections, each holding a nested vertical list whose rows are driven
 * by a MediaListAdapter. The media click, check and action listeners are stored here and passed
 * into each nested adapter. Group checkbox taps go to a GroupCheckListener together with that
 * section's nested adapter. A group's checkbox reads as checked when DownloadManager contains
 * every task in it. The showCheckbox and enabled flags are pushed down into the nested adapters on
 * every bind, with a full refresh whenever either flag changes.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.TaskGroup;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.listener.FileItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<TaskGroup> items = new ArrayList<>();
    public FileItemClickListener actionListener;
    public MediaListAdapter.MediaItemClickListener mediaClickListener;
    public MediaListAdapter.MediaItemCheckListener mediaCheckListener;
    public GroupCheckListener groupCheckListener;
    boolean showCheckbox;
    boolean enabled = true;
    private Context context;

    public GroupListAdapter(Context context, boolean isBatchDelete) {
        this.context = context;
        this.showCheckbox = isBatchDelete;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group_folder, viewGroup, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GroupViewHolder holder = (GroupViewHolder) viewHolder;
        TaskGroup group = items.get(i);
        // A null group leaves the recycled row as it was.
        if (group == null) {
            return;
        }
        // Each holder builds its nested adapter once, and the listeners are copied into it only
        // here, so later rebinds reuse the ones present when the holder was first bound.
        if (holder.mediaAdapter == null) {
            MediaListAdapter adapter = new MediaListAdapter(context, group.path, showCheckbox, enabled);

            adapter.setOnItemClickListener(mediaClickListener);
            adapter.setOnItemCheckListener(mediaCheckListener);
            adapter.setActionListener(actionListener);

            // The nested adapter shares the group's own list rather than copying it.
            adapter.items = group.items;
            holder.mediaAdapter = adapter;
            holder.recyclerView.setAdapter(holder.mediaAdapter);
        } else {
            // On reuse, setData swaps the group list, key and flags and refreshes the nested list,
            // and the adapter is then attached to the nested RecyclerView again.
            holder.mediaAdapter.setData(group.items, group.path, showCheckbox, enabled);
            holder.recyclerView.setAdapter(holder.mediaAdapter);
        }
        // The title is the path with the task count in brackets; for example, a path with 4 tasks
        // shows path(4), and a null task list counts as 0.
        holder.titleView.setText(group.path + "(" + (group.items == null ? 0 : group.items.size()) + ")");
        holder.checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setChecked(isGroupChecked(group));
        holder.checkBox.setEnabled(enabled);
        holder.checkBox.setOnClickListener(view -> onGroupChecked(group, i, holder, view));
    }


    private void onGroupChecked(TaskGroup group, int index, GroupViewHolder holder, View view) {
        if (groupCheckListener != null) {
            groupCheckListener.onItemCheck(group, index, holder.mediaAdapter);
        }
    }

    public boolean isGroupChecked(TaskGroup group) {
        // A missing group or task list counts as checked, and so does an empty list, because the
        // loop below finds no task to fail on.
        if (group == null || group.items == null) {
            return true;
        }

        for (DownloadTask download : group.items) {
            // One task absent from DownloadManager is enough to leave the group unchecked.
            if (!DownloadManager.getInstance().containsTask(download)) {
                return false;
            }
        }

        return true;
    }

    public void setOnMediaCheckListener(MediaListAdapter.MediaItemCheckListener checkListener) {
        this.mediaCheckListener = checkListener;
    }

    public void setOnMediaClickListener(MediaListAdapter.MediaItemClickListener clickListener) {
        this.mediaClickListener = clickListener;
    }

    public void setOnGroupCheckListener(GroupCheckListener checkListener) {
        this.groupCheckListener = checkListener;
    }

    @Override
    public int getItemCount() {
        return (items == null || items.size() == 0) ? 0 : items.size();
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void setActionListener(FileItemClickListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface GroupCheckListener {

        void onItemCheck(TaskGroup group, int index, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;
        TextView titleView;
        CheckBox checkBox;
        MediaListAdapter mediaAdapter;

        GroupViewHolder(View view) {
            super(view);

            recyclerView = view.findViewById(R.id.rv);
            titleView = view.findViewById(R.id.tip);
            checkBox = view.findViewById(R.id.cb);

            // Set up once per holder: a vertical layout whose child views are recycled when the
            // nested list is detached.
            LinearLayoutManager manager = new NoBugLinearLayoutManager(view.getContext());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);
            manager.setRecycleChildrenOnDetach(true);
        }
    }
}
