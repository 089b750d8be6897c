/*
 * Fills a grid of image thumbnails grouped under sticky headers, reading tasks from the list given
 * to the constructor. Headers group by the task's getPlayTime value, show the task's dir with its
 * count from headerCounts, and take their checked state from DownloadManager.hasPlayTime, while
 * cells use DownloadManager.containsTask. showCheckbox, changed by setEnabled, decides whether
 * checkboxes are visible, and checkboxEnabled, changed by setSelectMode, decides whether they
 * respond. Cell checkbox taps go to the base class's iconClickListener and header taps to
 * OnItemCheckListener along with the group's play time.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.stickygridheaders.StickyHeaderAdapter;

import java.util.List;
import java.util.Map;

public class StickyNameGridAdapter extends GenericListAdapter<DownloadTask> implements StickyHeaderAdapter {
    /**
     * This is static, so all instances share one toggle. Each header check sends the checkbox state
     * and then flips it.
     */
    private static boolean selectToggle;
    private LayoutInflater inflater;
    /**
     * Keyed by directory name; a directory with no entry shows "(null)" as its count, since %d
     * prints null for a null argument.
     */
    private Map<String, Integer> headerCounts;
    private OnItemCheckListener checkListener;
    /**
     * The same list passed to the base class; cells, headers and header ids all index into it.
     */
    List<DownloadTask> files;
    private boolean showCheckbox;
    private boolean checkboxEnabled = true;

    public StickyNameGridAdapter(Context context, List<DownloadTask> list, Map<String, Integer> headerCounts, boolean showCheckbox) {
        super(context, list);
        this.showCheckbox = showCheckbox;
        this.headerCounts = headerCounts;
        inflater = LayoutInflater.from(context);
        files = list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GridViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new GridViewHolder();
            view = inflater.inflate(R.layout.grid_item, parent, false);
            holder.coverView = view.findViewById(R.id.iv_shortcut);
            holder.checkBox = view.findViewById(R.id.iv_select);
            holder.shadeView = view.findViewById(R.id.v_shade);
            view.setTag(holder);
        } else {
            GridViewHolder tagHolder;
            // If the reused view's tag is not a GridViewHolder, the cast throws and a fresh cell
            // is inflated instead.
            try {
                tagHolder = (GridViewHolder) convertView.getTag();
                view = convertView;
            } catch (Exception e) {
                tagHolder = new GridViewHolder();
                view = inflater.inflate(R.layout.grid_item, parent, false);
                tagHolder.coverView = view.findViewById(R.id.iv_shortcut);
                tagHolder.checkBox = view.findViewById(R.id.iv_select);
                tagHolder.shadeView = view.findViewById(R.id.v_shade);
                view.setTag(tagHolder);

            }
            holder = tagHolder;
        }

        // INVISIBLE keeps the checkbox's space, so the cell layout is the same whether or not it
        // shows.
        holder.checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setEnabled(checkboxEnabled);

        // Cells bind only while files is set; the checkbox handler captures this position's task
        // at bind time.
        if (files != null && position > -1) {
            final DownloadTask task = files.get(position);

            holder.checkBox.setOnClickListener(v -> onIconClick(task, holder, v));

            if (task != null) {
                holder.checkBox.setChecked(DownloadManager.getInstance().containsTask(task));
                holder.shadeView.setVisibility(DownloadManager.getInstance().containsTask(task) ? View.VISIBLE : View.GONE);
                RequestOptions options = new RequestOptions().fitCenter().placeholder(R.drawable.friends_sends_pictures_no);
                Glide.with(view.getContext()).load(task.getPath()).apply(options).transition(DrawableTransitionOptions.withCrossFade()).into(holder.coverView);
            }

        }


        return view;
    }

    private void onIconClick(DownloadTask task, GridViewHolder holder, View v) {
        if (iconClickListener != null) iconClickListener.onIconClick(task, holder.coverView.getDrawable());
    }

    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.header, parent, false);
            holder.titleView = view.findViewById(R.id.header);
            holder.checkBox = view.findViewById(R.id.iv_head_select);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (HeaderViewHolder) view.getTag();
        }
        holder.checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setEnabled(checkboxEnabled);
        if (files != null && position > -1) {
            DownloadTask task = files.get(position);
            if (task != null) {
                String dir = task.getDir();
                // Example: dir "Camera" with a count of 5 gives "Camera(5)".
                holder.titleView.setText(dir + String.format("(%d)", headerCounts.get(dir)));

                // The header box is checked when the group's play time is recorded in
                // DownloadManager.
                holder.checkBox.setChecked(DownloadManager.getInstance().hasPlayTime(task.getPlayTime()));
            }
            holder.checkBox.setOnClickListener(v -> onHeaderCheck(position, v));
        }

        return view;
    }

    /**
     * Does nothing while no listener is set or the task is null; the state the checkbox has after
     * the tap is what gets sent.
     */
    private void onHeaderCheck(int position, View v) {
        if (checkListener != null) {
            DownloadTask task = files.get(position);
            if (task != null) {
                checkListener.onItemCheck(task.getPlayTime(), ((CheckBox) v).isChecked());
                selectToggle = !selectToggle;
            }

        }
    }


    @Override
    public long getHeaderId(int position) {
        DownloadTask task = files.get(position);
        // A null entry falls into header group 0.
        if (task != null) return task.getPlayTime();
        return 0;
    }


    public void setOnItemCheckListener(OnItemCheckListener checkListener) {
        this.checkListener = checkListener;
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Overrides the base method to control checkbox visibility only; the redraw applies it to
        // views already on screen.
        this.showCheckbox = enabled;
        notifyDataSetChanged();
    }

    @Override
    public void setSelectMode(boolean selectMode) {
        // Changes only whether checkboxes respond, not whether they show.
        this.checkboxEnabled = selectMode;
        notifyDataSetChanged();
    }

    public interface OnItemCheckListener {
        void onItemCheck(long pos, boolean checked);
    }

    public static class GridViewHolder {
        ImageView coverView;
        CheckBox checkBox;
        View shadeView;
    }

    public static class HeaderViewHolder {
        TextView titleView;
        CheckBox checkBox;
    }
}
