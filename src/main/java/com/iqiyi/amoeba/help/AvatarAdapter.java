/*
 * Fills an avatar picker: the size of AvatarManager's avatar resource list gives the item count,
 * and each position is passed to getAvatarResId to pick the image. Views are built in code as
 * fixed-size ImageViews.
 */
package com.iqiyi.amoeba.help;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.avatar.AvatarManager;

/**
 * One round image per avatar known to AvatarManager; the position is the avatar id.
 */
public class AvatarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        // 64dp square, e.g. 192 px at density 3.
        int size = (int) (64 * parent.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // ViewHolder is abstract, so an empty anonymous subclass is enough to hold the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(AvatarManager.getInstance().getAvatarResId(position));
    }

    @Override
    public int getItemCount() {
        // Read on every call, so the count follows the list's current size.
        return AvatarManager.getInstance().getAvatarResources().size();
    }
}
