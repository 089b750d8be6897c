package com.iqiyi.amoeba.filepicker.listener;

/**
 * Callbacks for moving an item between two positions and for reloading the whole data set.
 */
public interface OnItemMoveListener {

    void onItemMoved(int fromPosition, int toPosition);

    void onDataRefresh();
}
