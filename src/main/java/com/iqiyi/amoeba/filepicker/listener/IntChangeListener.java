/*
 * Callback that receives the new integer count whenever the watched value changes.
 */
package com.iqiyi.amoeba.filepicker.listener;

/**
 * 数值变化监听器
 *
 */

public interface IntChangeListener {
    public void onChange(int count);
}
