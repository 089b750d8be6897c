/*
 * Callback telling a listener whether the current view has any data.
 */
package com.iqiyi.amoeba.filepicker.listener;

/**
 * 空状态监听器
 */

public interface EmptyStateListener {
    public void onNoData(boolean noData);
}
