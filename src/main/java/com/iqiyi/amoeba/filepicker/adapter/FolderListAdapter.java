/*
 * Lists TaskGroup folders, each as a row with its path and an item count, followed by a single
 * footer row once at least one folder exists. setData swaps the contents and reports the removal
 * and insertion so the RecyclerView can animate the change. getItemCount and getItemViewType
 * together place the footer at the index equal to the list size. Row taps go to a
 * FolderItemClickListener, and long presses can switch a PausableActivity context into select mode
 * depending on the mode given at construction.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.TaskGroup;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.filepicker.R;

import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<TaskGroup> items = new ArrayList<>();
    private FolderItemClickListener clickListener;
    private boolean selectable;
    private int mode;
    private Context context;
    private boolean checkboxVisible = true;

    public FolderListAdapter(Context context, int mode, boolean isSearch) {
        selectable = isSearch;
        this.mode = mode;
        this.context = context;
    }

    public void setData(List<TaskGroup> data) {
        // A null argument leaves the current contents and the view untouched.
        if (data != null) {
            int lastSize = getItemCount();
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }
            // lastSize was read before clearing, so it still includes the old footer. For example,
            // 2 old folders give 3 removed rows, and 5 new folders then give 6 inserted rows. An
            // empty new list removes everything and inserts nothing, because getItemCount then
            // returns 0.
            notifyItemRangeRemoved(0, lastSize);
            items.addAll(data);
            notifyItemRangeInserted(0, getItemCount());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 1 is a folder row, and any other type, which in practice is the footer's 3,
        // gets the no-more layout.
        if (i == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_folder, viewGroup, false);
            return new FolderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.file_selector_item_no_more, viewGroup, false);
            return new NoMoreViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The footer has no data and gets no listeners.
        if (getItemViewType(i) == 3) {
            return;
        }
        viewHolder.itemView.setOnClickListener(view -> onItemClicked(i, viewHolder, view));
        viewHolder.itemView.setOnLongClickListener(view -> onItemLongClicked(i, view));
        if (getItemViewType(i) == 1) {
            FolderViewHolder holder = (FolderViewHolder) viewHolder;
            holder.nameView.setText(items.get(i).path);
            String suffix = "";
            // The suffix is chosen from the first task's type only: type 4 selects the audio label
            // and type 5 the video label, so three audio tasks show the count 3 followed by the
            // audio string.
            if (items.get(i).items != null) {
                if (items.get(i).items.isEmpty()) {
                    suffix = "";
                } else if (items.get(i).items.get(0).getType() == 4) {
                    suffix = context.getString(R.string.group_audios);
                } else if (items.get(i).items.get(0).getType() == 5) {
                    suffix = context.getString(R.string.group_videos);
                }
                holder.countView.setText((items.get(i).items != null ? items.get(i).items.size() : 0) + suffix);
            }
        }
    }

    private void onItemClicked(int index, RecyclerView.ViewHolder holder, View view) {
        // index is the bind-time position, so the listener receives the row's index in items.
        if (clickListener != null && index > -1) {
            clickListener.onItemClick(holder.itemView, index);
        }
    }

    private boolean onItemLongClicked(int index, View view) {
        if (context != null && (mode == 2 || mode == 1) && getItemViewType(index) != 1) {
            ((PausableActivity) context).onSelectModeChanged(true);
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    // The position after the last item is the "no more" footer.
    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? 3 : 1;
    }

    @Override
    public int getItemCount() {
        boolean isEmpty = (items == null || items.size() == 0);
        // One extra row is counted for the footer, but only when there is data, so an empty list
        // shows no footer.
        return isEmpty ? 0 : items.size() + 1;
    }

    public void setOnItemClickListener(FolderItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifyDataSetChanged();
    }

    public void setCheckboxVisible(boolean visible) {
        checkboxVisible = visible;
        notifyDataSetChanged();
    }

    public interface FolderItemClickListener {

        void onItemClick(View view, int position);
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private CheckBox checkBox;
        ImageView moreView;
        private TextView countView;

        FolderViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.tv_filename);
            checkBox = view.findViewById(R.id.cb_check);
            moreView = view.findViewById(R.id.iv_more);
            countView = view.findViewById(R.id.tv_count);
        }
    }

    public class NoMoreViewHolder extends RecyclerView.ViewHolder {

        NoMoreViewHolder(View view) {
            super(view);
        }
    }
}
