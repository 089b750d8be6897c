/*
 * Receives connection events from the remote nearby engine and passes each one on as a Message
 * posted to the shared callback handler. Each Message carries a ConnectEvent that bundles the
 * user's ConnectCallback, the endpoint id and any info or result. arg1 holds the event kind: 1
 * initiated, 2 status changed, 3 disconnected, 4 connect result. onConnectResult also records the
 * code and wakes every thread waiting on the lock it was given, which is how
 * DiscoveryEngineImpl.requestConnectTask learns a request's outcome.
 */
package com.huawei.hms.nearby;

import android.os.Message;
import android.os.RemoteException;

import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.support.api.client.Status;

public class ConnectCallbackWrapper extends IConnectCallback.ConnectCallbackStub {
    /**
     * Holds the last code from onConnectResult. Until one arrives it stays 0, or the placeholder
     * that DiscoveryEngineImpl.requestConnect puts in.
     */
    public int statusCode;

    /**
     * May be null: the constructor only logs a warning, and then every event except
     * onConnectResult is dropped.
     */
    public ConnectCallback callback = null;

    public DiscoveryEngineCallbackHandler handler = null;

    /**
     * Monitor shared with the engine that created this wrapper; onConnectResult calls notifyAll on
     * it, so one result wakes every waiter on the same lock.
     */
    public Object lock;

    public ConnectCallbackWrapper(DiscoveryEngineCallbackHandler helper, ConnectCallback callback,
        Object lock) {
        if (callback == null) {
            NearbyLog.warn("NearbyConnection", "ConnectCallback is null");
        }
        this.callback = callback;
        this.handler = helper;
        this.lock = lock;
    }

    public ConnectCallback getCallback() {
        return callback;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void onConnectInitiated(String endpointId, ConnectInfo connectInfo)
        throws RemoteException {
        if (callback != null) {
            Message message = createMessage(1);
            message.obj = new ConnectEvent(callback, endpointId, connectInfo, null);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onConnectResult(String endpointId, int i) throws RemoteException {
        // Stored before the lock is taken, so a waiter that wakes and re-reads the field sees this
        // value.
        statusCode = i;
        NearbyLog.debug("NearbyConnection", "onRequestResult call back, statusCode: " + i);
        // Sent even when callback is null, unlike the other events; the code rides in arg2 and the
        // ConnectEvent then holds a null callback.
        Message message = createMessage(4);
        message.obj = new ConnectEvent(callback, endpointId, null, null);
        message.arg2 = i;
        handler.sendMessage(message);
        // A null lock skips the wake-up, so nothing waiting would learn of this result.
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    @Override
    public void onStatusChanged(String endpointId, int i) throws RemoteException {
        if (callback != null) {
            Message message = createMessage(2);
            // The raw code is wrapped in a Status, so the receiver reads it through ConnectResult
            // rather than an argument.
            ConnectResult result =
                new ConnectResult(new Status(i));
            message.obj = new ConnectEvent(callback, endpointId, null, result);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onDisconnected(String endpointId) throws RemoteException {
        if (callback != null) {
            Message message = createMessage(3);
            message.obj = new ConnectEvent(callback, endpointId, null, null);
            handler.sendMessage(message);
        }
    }

    // what 1 marks a connect callback event; arg1 tells the event kind
    public final Message createMessage(int wh) {
        Message message = new Message();
        message.what = 1;
        message.arg1 = wh;
        return message;
    }

    /**
     * Payload for the handler; info is set only for initiated events and result only for status
     * changes, and the other fields stay null.
     */
    public static class ConnectEvent {
        public ConnectCallback callback;

        public String endpointId;

        public ConnectInfo info;

        public ConnectResult result;

        public ConnectEvent(ConnectCallback callback, String endpointId, ConnectInfo info,
            ConnectResult result) {
            this.callback = callback;
            this.info = info;
            this.result = result;
            this.endpointId = endpointId;
        }

        public ConnectCallback getCallback() {
            return callback;
        }

        public ConnectInfo getInfo() {
            return info;
        }

        public ConnectResult getResult() {
            return result;
        }

        public String getEndpointId() {
            return endpointId;
        }
    }
}
