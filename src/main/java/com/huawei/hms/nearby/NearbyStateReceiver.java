/*
 * Singleton broadcast receiver that watches Bluetooth adapter state, ACL connect and disconnect,
 * and connectivity broadcasts, and reports each one as a boolean to the registered StatusCallbacks
 * through onPermissionChanged. onReceive maps the action to a code and posts the intent to a
 * main-looper handler, which calls the matching notify method. Adding the first callback registers
 * the receiver with the context from NearbyContextHolder, and removing the last one unregisters
 * it. The registered flag keeps register and unregister from acting twice.
 */
package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.hms.nearby.framework.internal.SafeIntent;
import com.huawei.hms.nearby.message.StatusCallback;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class NearbyStateReceiver extends BroadcastReceiver implements MessageMarker {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    public static volatile NearbyStateReceiver instance = null;

    public final Object lock = new Object();

    /**
     * A copy-on-write list, so the notify loops iterate a snapshot while add and remove run under
     * a different monitor.
     */
    public List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();

    public final AtomicBoolean registered = new AtomicBoolean(false);

    /**
     * Created with the receiver, so all dispatch for this instance goes through one main-looper
     * handler.
     */
    public ReceiverHandler handler = new ReceiverHandler(this);

    /**
     * Get the receiver single instance.
     *
     * @return {@link NearbyStateReceiver} instance.
     */
    public static NearbyStateReceiver getInstance() {
        if (instance == null) {
            synchronized (NearbyStateReceiver.class) {
                if (instance == null) {
                    instance = new NearbyStateReceiver();
                }
            }
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SafeIntent safeIntent = new SafeIntent(intent);
        // A null context or an empty action ends the call before any message is posted.
        if (context == null || TextUtils.isEmpty(safeIntent.getAction())) {
            NearbyLog.debug("NearbySdkMonitor", "get null action from Intent.");
            return;
        }
        NearbyLog.debug("NearbySdkMonitor", "onReceive action " + safeIntent.getAction());
        // message codes: 4 bluetooth state, 8 ACL state, 16 connectivity, 0 ignored
        int msg;
        switch (safeIntent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                msg = 4;
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                msg = 8;
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                msg = 16;
                break;
            default:
                msg = 0;
                NearbyLog.debug("NearbySdkMonitor", "Other action no need to process.");
        }
        // Code 0 means the action was not one of the filtered ones, and nothing is posted.
        if (msg != 0) {
            Message message = handler.obtainMessage();
            message.what = msg;
            message.obj = safeIntent;
            handler.sendMessage(message);
        }
    }

    /**
     * Unregister receiver.
     */
    public final synchronized void unregister() {
        Context context = NearbyContextHolder.getContext();
        // compareAndSet lets only one caller pass from registered to not registered, so the
        // receiver is not unregistered twice.
        if (registered.compareAndSet(true, false) && context != null) {
            context.unregisterReceiver(this);
        }
    }

    /**
     * Remove callback.
     *
     * @param callback {@link StatusCallback} instance.
     */
    public synchronized void removeCallback(StatusCallback callback) {
        // The list is checked afterwards even if the callback was absent, so removing from an
        // empty list still calls unregister.
        callbacks.remove(callback);
        // if no callback, need remove
        if (callbacks.isEmpty()) {
            unregister();
        }
    }

    /**
     * Add callback.
     *
     * @param callback {@link StatusCallback} instance.
     */
    public synchronized void addCallback(StatusCallback callback) {
        // Duplicates are ignored, so one removeCallback is enough to drop a callback.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        // Always true after the add above; register is then a no-op when the receiver is already
        // registered.
        if (!callbacks.isEmpty()) {
            register();
        }
    }

    /**
     * Register the receiver for BLE, ACL and connectivity state broadcast.
     */
    public final synchronized void register() {
        // Only the caller that flips false to true goes on to register.
        if (!registered.compareAndSet(false, true)) {
            return;
        }
        Context context = NearbyContextHolder.getContext();
        if (context == null) {
            // Cleared again so that a later call can retry once a context is available.
            registered.set(false);
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    public final void notifyAclConnected(SafeIntent intent) {
        // Connected gives true and disconnected gives false; each callback gets the same value.
        boolean isValid = BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction());
        synchronized (lock) {
            for (StatusCallback callback : callbacks) {
                callback.onPermissionChanged(isValid);
            }
        }
    }

    public final void notifyPermissionChanged() {
        Context context = NearbyContextHolder.getContext();
        // Read once before the loop, so every callback sees the same availability.
        boolean isAvailable = NearbyUtils.isNetworkAvailable(context);
        synchronized (lock) {
            for (StatusCallback callback : callbacks) {
                callback.onPermissionChanged(isAvailable);
            }
        }
    }

    public final void notifyBluetoothState(SafeIntent intent) {
        // The default -1 stands for a missing extra, which ends the call with no notification.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

        if (state == -1) {
            return;
        }
        synchronized (lock) {
            for (StatusCallback callback : callbacks) {
                // Only STATE_OFF and STATE_ON notify; transitional states log once per callback
                // instead.
                if (state == BluetoothAdapter.STATE_OFF) {
                    callback.onPermissionChanged(false);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    callback.onPermissionChanged(true);
                } else {
                    NearbyLog.debug("NearbySdkMonitor", "BLE is turning.");
                }
            }
        }
    }

    /**
     * Holds the receiver weakly, so a queued message for a collected receiver is dropped instead
     * of keeping it alive.
     */
    public static class ReceiverHandler extends Handler {
        public WeakReference<NearbyStateReceiver> owner;

        public ReceiverHandler(NearbyStateReceiver receiver) {
            // Bound to the main looper, so every StatusCallback is invoked on the main thread.
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(receiver);
        }

        @Override
        public void handleMessage(Message msg) {
            NearbyStateReceiver receiver = owner.get();
            if (receiver == null || msg.what == 0) {
                NearbyLog.debug("NearbySdkMonitor", "Not care event.");
                return;
            }
            if (!(msg.obj instanceof SafeIntent)) {
                NearbyLog.debug("NearbySdkMonitor", "not right msg.");
            }

            SafeIntent intent = (SafeIntent) msg.obj;
            // Codes match those set in onReceive: 16 connectivity, 8 ACL, 4 Bluetooth state.
            switch (msg.what) {
                case 16:
                    receiver.notifyPermissionChanged();
                    break;
                case 8:
                    receiver.notifyAclConnected(intent);
                    break;
                case 4:
                    receiver.notifyBluetoothState(intent);
                    break;
                default:
                    NearbyLog.debug("NearbySdkMonitor", "Other action not need to process.");
                    break;
            }
        }
    }
}
