/*
 * Lazily created broadcast receiver that registers itself for connectivity changes, recomputes the
 * network status on each broadcast, and passes it to every added listener. Both its constructor
 * and its registration use HttpManager's stored context, so HttpManager.init must run first.
 */
package org.velreren.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.velreren.dns.NetworkChangeListener;
import org.velreren.network.utils.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static volatile NetworkChangeReceiver instance;
    /**
     * Copy-on-write, so addListener can run while onReceive is iterating.
     */
    private List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    private NetworkUtils.NetworkStatus networkStatus = null;
    /**
     * Stays null until the first connectivity broadcast arrives, even though networkStatus is
     * already set by the constructor.
     */
    private String statusName = null;

    private NetworkChangeReceiver() {
        networkStatus = NetworkUtils.getNetworkStatus(HttpManager.getInstance().getContext());
    }

    /**
     * Double-checked locking on a volatile field; the receiver is registered before it is
     * published, so no caller gets an unregistered instance.
     */
    public static NetworkChangeReceiver getInstance() {
        if (instance == null) {
            synchronized (NetworkChangeReceiver.class) {
                if (instance == null) {
                    NetworkChangeReceiver receiver = new NetworkChangeReceiver();
                    receiver.register(HttpManager.getInstance().getContext());
                    instance = receiver;
                }
            }
        }

        return instance;
    }

    public void addListener(NetworkChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void register(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // A failure here is only printed, leaving an instance that never receives broadcasts.
            context.registerReceiver(this, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            DebugLog.info("Network changed, try to get network status");
            // Uses the broadcast's context, not HttpManager's.
            networkStatus = NetworkUtils.getNetworkStatus(context);
            statusName = networkStatus.name();
            DebugLog.info("Network changed, network status = %s", statusName);
            for (NetworkChangeListener listener : listeners) {
                listener.onNetworkChanged(networkStatus);
            }
        }
    }

    public String getStatusName() {
        return statusName;
    }
}
