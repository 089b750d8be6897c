/*
 * Callback interface with one no-argument method, onClose, that is called on a close event.
 */
package com.iqiyi.amoeba.player;

public interface PlayerCloseListener {
    void onClose();
}
