/*
 * Builds the home screen's vertical list of video cards, one row per VideoCardData, followed by
 * one footer row of view type 257 that shows load state. Each card row hosts a nested horizontal
 * RecyclerView driven by a CardListAdapter, which is created on the first bind and refilled on
 * later binds. Short-video cards switch between a two-row grid and a single row depending on how
 * many videos they hold. The loading and noMore flags affect only the footer. Edits through
 * addItem, removeItem, updateItem and the hide flow notify ranges so that later rows rebind with
 * their new positions, and user actions go out through OnCardActionListener.
 */
package com.iqiyi.amoeba.ui.home.play;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.CardData;
import com.iqiyi.amoeba.common.data.TabType;
import com.iqiyi.amoeba.common.data.VideoCardData;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.ClickThrottleListener;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 首页视频卡片
 */

public class HomeVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both flags start true, so the footer first shows the spinner and the load-more text.
     */
    private boolean loading = true;
    private boolean noMore = true;
    /**
     * getItems returns this same instance, so edits made through it are not followed by any
     * adapter notification.
     */
    private List<VideoCardData> items = new CopyOnWriteArrayList<>();
    public interface OnCardActionListener {
        void onCardClick(int position);

        void onCardItemClick(int sectionPosition, int itemPosition);

        void onCardRemoved(int position, VideoCardData data);
    }


    /**
     * Fixes the nested list as one horizontal row with a divider when it is created, so
     * onBindViewHolder only supplies data for these cards.
     */
    private class HorizontalCardViewHolder extends CardViewHolder {

        private HorizontalCardViewHolder(View itemView) {
            super(itemView);
            cardList.setLayoutManager(new NoBugLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            cardList.addItemDecoration(createDivider(LinearLayoutManager.HORIZONTAL));
            // When the nested list comes to rest on its last cell and can still scroll left, this
            // pulls it back by the footer dimension plus one divider width.
            cardList.addOnScrollListener(new HomeVideoScrollListener() {
                @Override
                public void onLoadMore() {
                    if (cardList.canScrollHorizontally(-1)){
                        cardList.smoothScrollBy(-(context.getResources().getDimensionPixelOffset(R.dimen.home_video_card_list_footer_height) + context.getResources().getDimensionPixelOffset(R.dimen.card_view_item_divider_size)), 0);
                    }
                }
            });
        }
    }

    private class FavoriteCardViewHolder extends HorizontalCardViewHolder {
        private FavoriteCardViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The base holder sets no layout manager; for short-video cards onBindViewHolder chooses a
     * grid or a linear layout.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ViewGroup moreContainer;
        ImageView hideIcon;
        TextView moreText;
        RecyclerView cardList;

        private CardViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
            moreContainer = itemView.findViewById(R.id.more);
            hideIcon = (ImageView) itemView.findViewById(R.id.iv_hide);
            moreText = itemView.findViewById(R.id.tv_more);
            cardList = itemView.findViewById(R.id.recycler_view_video);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView statusText;
        public FooterViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.pb_swipe_wait);
            statusText = itemView.findViewById(R.id.loading_status);
        }
    }

    private OnCardActionListener listener;
    private Context context;

    public HomeVideoAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnCardActionListener listener) {
        this.listener = listener;
    }

    public void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            // The footer is always the last position, so only that row is rebound, and only when
            // the value actually changes.
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public void setNoMore(boolean noMore) {
        AlogLogger.debug("AMB_APP_HomeVideoAdapter", "will show no more " + noMore);
        if (this.noMore != noMore) {
            this.noMore = noMore;
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public List<VideoCardData> getItems() {
        return items;
    }

    /**
     * noMore is stored even when the reordered list is null, but nothing is notified then, so the
     * footer keeps its old state until some other rebind.
     */
    public void setItems(List<VideoCardData> items, boolean noMore) {
        List<VideoCardData> newItems = HomeHelper.moveVideoFolderFirst(items);
        this.noMore = noMore;
        if (newItems != null) {
            this.items.clear();
            this.items.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    /**
     * An out-of-range position makes add throw before the list changes; the catch drops the
     * exception, so both list and views stay as they were.
     */
    public void addItem(int position, VideoCardData data){
        try {
            this.items.add(position, data);
            notifyItemInserted(position);
            // Rows after the insert shift down by one, and rebinding them refreshes the positions
            // their click lambdas captured. For example, an insert at 2 that makes the size 5
            // rebinds positions 2 to 4.
            if (position != this.items.size() - 1)
                notifyItemRangeChanged(position, this.items.size() - position);
        } catch (Exception ex) {
        }
    }

    public void removeItem(int position){
        this.items.remove(position);
        notifyItemRemoved(position);
        // Removing index 2 of 5 leaves 4 items, so positions 2 and 3 are rebound; removing the
        // last item rebinds nothing.
        if (position != this.items.size())
        notifyItemRangeChanged(position, this.items.size() - position);
    }

    /**
     * changed replaces the card and rebinds the whole row; otherwise the payload path refreshes
     * only the nested progress bars.
     */
    public void updateItem(int position, VideoCardData data, boolean changed){
        if (changed){
            AlogLogger.verbose("AMB_APP_HomeVideoAdapter", data.getTitle()+ ", isDifferent " + changed);
            this.items.set(position, data);
            notifyItemChanged(position);
        } else {
            notifyItemChanged(position, "progress");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 257) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_home_video_card_base, parent, false);
            switch (TabType.fromValue(viewType)) {
                case SHORT_VIDEO:
                    return new CardViewHolder(v);
                case FAVORITE:
                    return new FavoriteCardViewHolder(v);
                default:
                    return new HorizontalCardViewHolder(v);
            }
        } else {
            View footerView = LayoutInflater.from(context).inflate(R.layout.item_home_video_swipe_footer, parent, false);
            return new FooterViewHolder(footerView);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CardViewHolder){
            VideoCardData itemData = items.get(position);
            CardViewHolder viewHolder = (CardViewHolder) holder;
            viewHolder.titleView.setText(itemData.getTitle());
            viewHolder.moreText.setText(context.getString(R.string.home_page_video_card_more, CollectionUtils.size(itemData.getVideos())));

            // A holder keeps its CardListAdapter across binds. RecyclerView reuses holders only
            // within one view type, and the view type is the card type, so the category fixed here
            // still matches when setItems refills it later.
            if (viewHolder.cardList.getAdapter() == null) {
                CardListAdapter cardListAdapter = new CardListAdapter(context, TabType.fromValue(getItemViewType(position)), items.get(position).getVideos());
                viewHolder.cardList.setAdapter(cardListAdapter);
            } else {
                ((CardListAdapter)viewHolder.cardList.getAdapter()).setItems(items.get(position).getVideos());
            }

            ((CardListAdapter)viewHolder.cardList.getAdapter()).setOnPreviewListener((category, index) -> dispatchCardClick(position, category, index));
            // Listeners are reset on every bind so that they capture this row's current position
            // and not one from an earlier bind.
            viewHolder.moreText.setOnClickListener(new ClickThrottleListener(view -> handleMoreClick(position, view)));
            // More than five videos means ten cells from CardListAdapter, laid out as two rows of
            // five in a horizontal grid; five or fewer use one row. The layout manager is replaced
            // only when it is the wrong kind.
            if (itemData.getCardType() == TabType.SHORT_VIDEO.getValue()) {
                if (CollectionUtils.size(itemData.getVideos()) > 5) {
                    if (!(viewHolder.cardList.getLayoutManager() instanceof GridLayoutManager)) {
                        viewHolder.cardList.setLayoutManager(new GridLayoutManager(context, 2, RecyclerView.HORIZONTAL, false));
                    }
                } else {
                    if (viewHolder.cardList.getLayoutManager() == null || viewHolder.cardList.getLayoutManager() instanceof GridLayoutManager)
                        viewHolder.cardList.setLayoutManager(new NoBugLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                }
            }


            // Downloads, recent and favorite cards cannot be hidden.
            boolean hideable = itemData.getCardType() != TabType.DOWNLOADS.getValue()
                    && itemData.getCardType() != TabType.RECENT.getValue()
                    && itemData.getCardType() != TabType.FAVORITE.getValue();
            viewHolder.hideIcon.setVisibility(hideable ? View.VISIBLE : View.GONE);
            viewHolder.hideIcon.setOnClickListener(view -> handleHideClick(itemData, position, view));
        } else if (holder instanceof FooterViewHolder){
                FooterViewHolder viewHolder = (FooterViewHolder) holder;
                // While loading, the spinner and the load-more text show. When not loading and
                // noMore is set, only the no-more text shows. When neither holds, the text is
                // INVISIBLE and keeps its space.
                viewHolder.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                viewHolder.statusText.setText(loading ? R.string.home_page_video_card_load_more : R.string.file_picker_no_more);
                viewHolder.statusText.setVisibility((loading || noMore) ? View.VISIBLE : View.INVISIBLE);

        }
    }

    /**
     * A short-video cell opens the whole card, while any other cell reports both the card position
     * and the cell index.
     */
    private void dispatchCardClick(int parentPosition, TabType category, int index) {
        if (TabType.SHORT_VIDEO == category) {
            if (listener != null)
                listener.onCardClick(parentPosition);
        } else {
            if (listener != null)
                listener.onCardItemClick(parentPosition, index);
        }
    }

    /**
     * Without privacy agreement, only a toast appears and the listener is not called; the click is
     * reported in both cases.
     */
    private void handleMoreClick(int position, View v) {
        boolean checked = AppPreferences.getInstance().isPrivacyAgreed();
        if (!checked) {
            ToastUtil.showToast(context, "请进入全部功能模式后再次点击！");
        } else {
            if (listener != null)
                listener.onCardClick(position);
        }
        QosReporter.getInstance().postItemClick(TrackingKeys.sy, "", TrackingKeys.sy, TrackingKeys.rseatSySearch);
    }

    private void handleHideClick(VideoCardData itemData, int sectionPosition, View v) {
        // The flag is marked before the dialog is shown, so even after a cancel every later hide
        // skips the question. The cast requires the context to be an AppCompatActivity.
        if (!AppPreferences.getInstance().isHideCardAsked()) {
            QosReporter.getInstance().postItemShow(TrackingKeys.rpageSyBf, "", TrackingKeys.blockHideCard);
            AppPreferences.getInstance().markHideCardAsked();
            new AmobaDialog()
                    .setMessage(context.getString(R.string.dialog_msg_hide_a_card))
                    .setPositiveButton(context.getString(R.string.confirm_to_remove_ok), () -> confirmHide(itemData, sectionPosition))
                    .setNegativeButton(context.getString(R.string.button_cancel), null)
                    .show(((AppCompatActivity) context).getSupportFragmentManager(), "showHideDialog");
        } else {
            hideCard(itemData, sectionPosition);
        }
    }

    private void confirmHide(VideoCardData itemData, int sectionPosition) {
        hideCard(itemData, sectionPosition);
    }


    /**
     * The save, report and toast run first. The row is removed, and the listener told, only if the
     * position captured at bind time is still inside the list.
     */
    private void hideCard(VideoCardData itemData, int sectionPosition) {
        FileDbManager.getInstance().saveVideoCard(new CardData(itemData.getFullDirectory(), itemData.getTitle(), itemData.getCardType()));
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyBf, "", TrackingKeys.rpageSyBf, TrackingKeys.rseatHomeHideCard);
        ToastUtil.showShortToast(context, context.getString(R.string.toast_card_hidden));
        if (sectionPosition < items.size()) {
            items.remove(sectionPosition);
            notifyItemRemoved(sectionPosition);
            notifyItemRangeChanged(sectionPosition, (items.size() - sectionPosition));
            if (listener != null)
                listener.onCardRemoved(sectionPosition, itemData);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // items.get is reached only for a CardViewHolder, so the footer position is never indexed
        // here; footer binds and binds without a payload take the full path.
        if (payloads.isEmpty() || !(holder instanceof CardViewHolder) || items.get(position) == null) {
            onBindViewHolder(holder, position);
        } else {
            ((CardListAdapter)((CardViewHolder)holder).cardList.getAdapter()).refreshProgress();
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position returns the 257 that onCreateViewHolder maps to FooterViewHolder;
        // other rows return their card type, which picks the holder class.
        if (position + 1 == getItemCount()) {
            return 257;
        } else {
            return items.get(position).getCardType();
        }
    }

    private RecyclerView.ItemDecoration createDivider(int orientation) {
        RecyclerView.ItemDecoration decor = new DividerItemDecoration(context, orientation);
        if (orientation != LinearLayoutManager.HORIZONTAL) {
            ((DividerItemDecoration) decor).setDrawable(context.getResources().getDrawable(R.drawable.card_view_item_divider_vertical));
        } else {
            ((DividerItemDecoration) decor).setDrawable(context.getResources().getDrawable(R.drawable.card_view_item_divider_horizontal));
        }
        return decor;
    }
}
