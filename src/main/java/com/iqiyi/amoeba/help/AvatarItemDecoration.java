package com.iqiyi.amoeba.help;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the avatars apart and pads the first and last one so that each can reach the centre.
 */
public class AvatarItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        int gap = (int) (8 * view.getResources().getDisplayMetrics().density);
        int width = view.getLayoutParams() != null ? view.getLayoutParams().width : 0;
        int edge = Math.max(gap, (parent.getWidth() - width) / 2);
        outRect.left = position == 0 ? edge : gap;
        outRect.right = position == count - 1 ? edge : gap;
    }
}
