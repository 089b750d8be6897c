package com.iqiyi.amoeba.filepicker.listener;

/**
 * Callbacks for switching the picture tab to another page (with a position on it) and for
 * reloading the whole data set.
 */
public interface OnItemMoveListener {

    void onShowPage(int pageType, int position);

    void onDataRefresh();
}
