/*
 * Feeds the webmark grid with one cell per saved webmark followed by a single footer cell for
 * adding one, so there is always at least one cell. View type 256 marks items and 257 marks the
 * footer, and the type picks both the layout and the bind path. Item titles and icons come from a
 * fixed set of path keys mapped to bundled strings and drawables, with the display name as the
 * fallback, and some icons load from the item path with Glide. Taps, long presses and footer taps
 * go to an optional WebmarkListener.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.wlanplay.R;

import java.util.List;

public class WebmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Public, and read and changed in place by the hosting fragment. A null list leaves only the
     * footer.
     */
    public List<ItemInfo> items;
    private WebmarkListener listener;

    public WebmarkAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the reference rather than copying, and redraws every cell.
     */
    public void setItems(List<ItemInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types are wrapped in WebmarkHolder, but only item cells use its views.
        int resId = viewType == 257 ? R.layout.layout_foot_webmark : R.layout.layout_item_webmark;
        View view = LayoutInflater.from(context).inflate(resId, parent, false);
        return new WebmarkHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 257) {
            holder.itemView.setOnClickListener(v -> onFootClick(v));
        } else {
            ItemInfo item = items.get(position);
            holder.itemView.setOnLongClickListener(v -> onItemLongClick(position, v));
            holder.itemView.setOnClickListener(v -> onItemClick(position, v));
            WebmarkHolder holder1 = (WebmarkHolder) holder;
            holder1.linkText.setText(getTitle(item));
            // && binds tighter than ||, so Glide is used when the count is 1 with a non-empty
            // path, or when the path is empty and getIconRes gives -100. A fixed key path with
            // count 1 also takes the Glide branch. Its placeholder and error images are the
            // default webmark icon.
            if (item.count == 1 && !TextUtils.isEmpty(item.path) || getIconRes(item) == -100) {
                com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.ic_webmark_default)
                        .error(R.drawable.ic_webmark_default);
                com.bumptech.glide.Glide.with(context).load(item.path).apply(options).into(holder1.iconView);
            } else {
                holder1.iconView.setImageResource(getIconRes(item));
            }
        }
    }

    private void onFootClick(View v) {
        if (listener != null) {
            listener.onFootClick();
        }
    }

    private boolean onItemLongClick(int position, View v) {
        if (listener != null) {
            listener.onItemLongClick(v, position);
        }
        // Returns false, so the view is told the long press was not consumed.
        return false;
    }

    private void onItemClick(int position, View v) {
        if (listener != null) {
            listener.onItemClick(v, position);
        }
    }

    // -100 means the icon has to be loaded from the item's own image path.
    private int getIconRes(ItemInfo info) {
        // Four fixed path keys select bundled logos. Any other non-empty path gets the default
        // icon, and a null or empty path yields -100.
        if ("iqyi".equals(info.getPath())) {
            return R.drawable.ic_logo_iqiyi;
        } else if ("sina".equals(info.getPath())) {
            return R.drawable.ic_logo_sina;
        } else if ("baidu".equals(info.getPath())) {
            return R.drawable.ic_logo_baidu;
        } else if ("google".equals(info.getPath())) {
            return R.drawable.ic_logo_google;
        } else if (!TextUtils.isEmpty(info.getPath())) {
            return R.drawable.ic_webmark_default;
        } else {
            return -100;
        }
    }

    private String getTitle(ItemInfo info) {
        // Six fixed path keys map to localized titles, two of which have no logo in getIconRes.
        // Any other path uses the item's display name.
        if ("iqyi".equals(info.getPath())) {
            return context.getString(R.string.webmark_iqiyi);
        } else if ("sina".equals(info.getPath())) {
            return context.getString(R.string.webmark_sina);
        } else if ("baidu".equals(info.getPath())) {
            return context.getString(R.string.webmark_baidu);
        } else if ("google".equals(info.getPath())) {
            return context.getString(R.string.webmark_google);
        } else if ("baidduwangpan".equals(info.getPath())) {
            return context.getString(R.string.webmark_baidu_disk);
        } else if ("zhanyiqing".equals(info.getPath())) {
            return context.getString(R.string.webmark_fight_covild19);
        } else {
            return info.getDisplayName();
        }
    }

    @Override
    public int getItemCount() {
        // One cell per item plus the footer, so a null or empty list yields exactly 1.
        return items == null || items.size() == 0 ? 1 : 1 + items.size();
    }

    // The last position is the "add webmark" footer.
    @Override
    public int getItemViewType(int position) {
        // Example: with 3 items the count is 4, so position 3 is the footer (257) and positions 0
        // to 2 are items (256).
        if (position + 1 == getItemCount()) {
            return 257;
        } else {
            return 256;
        }
    }

    public void setListener(WebmarkListener listener) {
        this.listener = listener;
    }

    public interface WebmarkListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);

        void onFootClick();
    }

    /**
     * Caches the title and icon views of an item cell.
     */
    public static class WebmarkHolder extends RecyclerView.ViewHolder {
        public TextView linkText;
        public ImageView iconView;

        WebmarkHolder(View parent) {
            super(parent);
            linkText = parent.findViewById(R.id.link);
            iconView = parent.findViewById(R.id.icon);
        }
    }
}
