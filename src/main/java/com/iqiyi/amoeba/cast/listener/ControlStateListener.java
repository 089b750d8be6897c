/*
 * Callback pair signalling control becoming activated or deactivated.
 */
package com.iqiyi.amoeba.cast.listener;

public interface ControlStateListener {

    void onDeactivated();

    void onActivated();
}
