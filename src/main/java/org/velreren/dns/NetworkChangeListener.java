package org.velreren.dns;

import org.velreren.network.utils.NetworkUtils;

/**
 * 被 NetworkChangeReceiver 使用
 */
public interface NetworkChangeListener {
    /**
     * 网络发生变化时会回调该函数
     * @param status 新网络的状态
     */
    public void onNetworkChanged(NetworkUtils.NetworkStatus status);
}
