/*
 * Callback told when loading starts or stops, through one boolean.
 */
package com.iqiyi.amoeba.filepicker.listener;

public interface LoadingListener {
    void onLoadingChanged(boolean isLoading);
}
