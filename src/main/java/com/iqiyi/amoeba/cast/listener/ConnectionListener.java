/*
 * Callback reporting whether a connection attempt succeeded, as one boolean.
 */
package com.iqiyi.amoeba.cast.listener;

public interface ConnectionListener {
    void onConnected(boolean success);
}
