/*
 * Calls onLoadMore 500 ms after scrolling stops while the adapter's last item is visible.
 * onScrolled records the last visible position, and onScrollStateChanged compares it with the item
 * count once the list goes idle.
 */
package com.iqiyi.amoeba.ui.home.play;

import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class HomeVideoScrollListener extends RecyclerView.OnScrollListener {

    private int lastVisibleItem;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // 停止滚动且最后一项可见时，延迟加载更多
        if (recyclerView.getAdapter() != null && newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == recyclerView.getAdapter().getItemCount()) {
            new Handler().postDelayed(this::triggerLoadMore, 500);
        }
    }

    private void triggerLoadMore() {
        onLoadMore();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // The cast requires a LinearLayoutManager or a subclass of it, such as GridLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
    }

    public abstract void onLoadMore();
}
