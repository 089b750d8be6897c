/*
 * Fills a grid of image thumbnails grouped under sticky headers, each header showing a title with
 * a count and a checkbox for the whole group. Both cells and headers look up their task by
 * position in the shared DownloadManager instead of in the list given to the constructor, and take
 * their checked state from it: containsTask for cells, hasPos for headers. Headers are grouped by
 * the task's getPos value. Cell checkbox taps go out through the base class's iconClickListener
 * and header taps through OnItemCheckListener, while the inherited selectMode and enabled decide
 * whether checkboxes respond and whether they show.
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

public class StickyDateGridAdapter extends GenericListAdapter<DownloadTask> implements StickyHeaderAdapter {
    /**
     * Static, so one value is shared by every instance.
     */
    private static boolean selectToggle;
    private LayoutInflater inflater;
    private OnHeaderClickListener headerClickListener;
    private OnItemCheckListener checkListener;
    /**
     * Maps a task's quality value to the number shown in its header.
     */
    private Map<Integer, Integer> headerCounts;

    public StickyDateGridAdapter(Context context, List<DownloadTask> list, Map<Integer, Integer> headerCounts) {
        super(context, list);
        this.headerCounts = headerCounts;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GridViewHolder holder;
        View view;
        // Views are reused through a GridViewHolder kept in the view tag, so findViewById runs
        // only when a cell is first inflated.
        if (convertView == null) {
            holder = new GridViewHolder();
            view = inflater.inflate(R.layout.grid_item, parent, false);
            holder.coverView = view.findViewById(R.id.iv_shortcut);
            holder.checkBox = view.findViewById(R.id.iv_select);
            holder.shadeView = view.findViewById(R.id.v_shade);
            view.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
            view = convertView;
        }

        final DownloadTask task = DownloadManager.getInstance().getDownloadTask(position);
        if (task != null) {
            // A selected cell shows both a checked box and the shade overlay.
            holder.checkBox.setChecked(DownloadManager.getInstance().containsTask(task));
            holder.shadeView.setVisibility(DownloadManager.getInstance().containsTask(task) ? View.VISIBLE : View.GONE);
            RequestOptions options = new RequestOptions().fitCenter().placeholder(R.drawable.friends_sends_pictures_no);
            Glide.with(view.getContext()).load(task.getPath()).apply(options).transition(DrawableTransitionOptions.withCrossFade()).into(holder.coverView);
        }

        holder.checkBox.setOnClickListener(v -> onIconClick(task, holder, v));
        holder.checkBox.setEnabled(selectMode);
        // GONE removes the checkbox from the layout, unlike the INVISIBLE used by the name-grouped
        // adapter.
        holder.checkBox.setVisibility(!enabled ? View.GONE : View.VISIBLE);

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
        DownloadTask task = DownloadManager.getInstance().getDownloadTask(position);
        if (task != null) {
            String data = task.getFormat();
            // The header count is looked up by the task's quality, not by its header id.
            Integer count = task.getQuality();
            try {
                // Example: a format text "A" with a count of 12 becomes "A(12)". If formatting
                // throws, the title keeps the unformatted text.
                data = String.format(data + "(%d)", headerCounts.get(count));
            } catch (Exception e) {

            }
            holder.titleView.setText(data);

            boolean checked = DownloadManager.getInstance().hasPos(task.getPos());
            holder.checkBox.setChecked(checked);

        }
        // Handlers are attached only while listeners are set, so listeners must be set before
        // headers bind; this is also why onHeaderCheck and onHeaderClick call their listener
        // without a null check.
        if (checkListener != null) {
            holder.checkBox.setOnClickListener(v -> onHeaderCheck(position, v));
        }

        if (headerClickListener != null) {
            holder.titleView.setOnClickListener(v -> onHeaderClick(position, v));
        }
        holder.checkBox.setEnabled(selectMode);
        holder.checkBox.setVisibility(!enabled ? View.GONE : View.VISIBLE);

        return view;
    }

    private void onHeaderCheck(int position, View v) {
        DownloadTask task = DownloadManager.getInstance().getDownloadTask(position);
        // Sends the header checkbox's state after the click, then flips the shared toggle.
        checkListener.onItemCheck(task.getPos(), ((CheckBox) v).isChecked());
        selectToggle = !selectToggle;
    }

    private void onHeaderClick(int position, View v) {
        // The whole grid is redrawn before the listener is told which header was clicked.
        notifyDataSetChanged();
        headerClickListener.onHeaderClick(v, position);
    }

    @Override
    public long getHeaderId(int position) {
        DownloadTask task = DownloadManager.getInstance().getDownloadTask(position);
        // A position with no task falls into header group 0.
        if (task != null) return task.getPos();
        return 0;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    public void setOnItemCheckListener(OnItemCheckListener checkListener) {
        this.checkListener = checkListener;
    }


    /**
     * header点击事件监听器
     */
    public interface OnHeaderClickListener {
        void onHeaderClick(View view, int position);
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

    @Override
    public void setSelectMode(boolean selectMode) {
        // Changes only whether checkboxes respond; the full redraw applies it to cells and headers
        // already on screen.
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }
}
