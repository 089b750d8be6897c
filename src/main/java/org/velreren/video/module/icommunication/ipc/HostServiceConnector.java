/*
 * Client-side link from a non-host process to HostService. bindIfNeeded starts and binds the
 * service. onServiceConnected stores the AIDL proxy and the ServiceConnection, notifies the
 * listener and registers a death recipient. If the host process dies, the recipient unbinds,
 * clears both fields and binds again, at most maxRetryCount times over the connector's lifetime.
 * sendRequest and fetchResponse use the stored proxy and do nothing, or return null, while it is
 * absent, so callers should bind first and wait for OnConnectedListener.
 */
package org.velreren.video.module.icommunication.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import org.velreren.video.module.icommunication.ModuleBean;
import org.velreren.video.module.icommunication.ModuleManager;
import org.velreren.video.module.icommunication.ipc.remote.ModuleManagerAidl;
import org.velreren.video.module.utils.APMUtils;
import org.velreren.video.module.utils.LogUtils;

public class HostServiceConnector {
    /**
     * This field is public and mutable; each binder death compares retryCount against it.
     */
    public static int maxRetryCount = 5;
    /**
     * retryCount is never reset, so with the default of 5 a sixth host death leaves the connector
     * disconnected for good.
     */
    private int retryCount = 0;
    /**
     * The field is volatile so that a write made in a binder callback is visible to threads
     * calling sendRequest or fetchResponse.
     */
    private volatile ModuleManagerAidl remoteService = null;
    private ServiceConnection serviceConnection = null;
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public synchronized void binderDied() {
            LogUtils.v("BaseCommunication", "bindToHostProcess host process die...");
            // The recipient is detached from the dead binder before the proxy reference is
            // dropped.
            if(remoteService != null && remoteService.asBinder() != null){
                remoteService.asBinder().unlinkToDeath(this, 0);
            }
            if (serviceConnection != null) {
                try {
                    // unbindService can throw when the connection is no longer registered; the
                    // exception is logged and cleanup continues.
                    ModuleManager.getInstance().getGlobalContext().unbindService(serviceConnection);
                } catch (Exception e) {
                    LogUtils.e("BaseCommunication", "error=", e);
                }
            }
            remoteService = null;
            serviceConnection = null;
            if(retryCount < maxRetryCount) {
                retryCount++;
                LogUtils.v("BaseCommunication", "bindToHostProcess host process die, try to reconnect to host service, retry_time=", retryCount);
                // The retry passes a null listener, so nobody is notified when the reconnect
                // completes; callers can poll isConnected.
                bindToHostProcess(null);
            }
        }
    };

    /**
     * The holder class defers construction until the first getInstance call, and class
     * initialization guarantees a single instance.
     */
    private static class ConnectorHolder {
        private static final HostServiceConnector INSTANCE = new HostServiceConnector();
    }

    public static HostServiceConnector getInstance() {
        return ConnectorHolder.INSTANCE;
    }

    public boolean isConnected() {
        // Both fields are set together in onServiceConnected and cleared together on disconnect or
        // death.
        return remoteService != null && serviceConnection != null;
    }

    public void bindIfNeeded(final OnConnectedListener listener) {
        // The host process runs HostService itself and never binds to it.
        if (ModuleManager.getInstance().isHostProcess()) {
            return;
        }
        if (isConnected()) {
            return;
        }

        bindToHostProcess(listener);
    }

    private void bindToHostProcess(final OnConnectedListener listener) {
        if (LogUtils.isDebug()) {
            LogUtils.v("BaseCommunication", "bindToHostProcess and processName:", ModuleManager.getInstance().getProcessName());
        }
        Context context = ModuleManager.getInstance().getGlobalContext();
        // Without a context no bind is attempted; the problem is reported and the listener is
        // never called.
        if (context == null) {
            APMUtils.reportBizException(new RuntimeException("context is null"), "HostServiceManager#bindToHostProcess");
            return;
        }

        Intent intent = new Intent(context, HostService.class);
        ServiceConnection connection = new ServiceConnection() {

            @Override
            public synchronized void onServiceConnected(ComponentName name, IBinder service) {
                LogUtils.v("BaseCommunication", "bindToHostProcess->onServiceConnected..");
                HostServiceConnector.this.remoteService = ModuleManagerAidl.Stub.asInterface(service);
                // Storing this connection is what makes isConnected return true, and it lets
                // binderDied unbind later.
                HostServiceConnector.this.serviceConnection = this;
                if (listener != null) {
                    listener.onConnected();
                }
                try {
                    // The death link is made after the listener runs, so requests issued inside
                    // onConnected go out before the recipient is registered.
                    service.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    LogUtils.e("BaseCommunication", "error=", e);
                }
            }

            @Override
            public synchronized void onServiceDisconnected(ComponentName name) {
                LogUtils.v("BaseCommunication", "bindToHostProcess->onServiceDisconnected..");
                // Only the fields are cleared here; unlike binderDied, this path starts no rebind.
                remoteService = null;
                serviceConnection = null;
            }
        };
        try {
            // Starting the service before binding keeps it running beyond the binding, and
            // BIND_AUTO_CREATE creates it if it is not already running.
            ModuleManager.getInstance().getGlobalContext().startService(intent);
            ModuleManager.getInstance().getGlobalContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            LogUtils.e("BaseCommunication", "error=", e);
        }
    }

    /**
     * The method is synchronized on the connector, so it is serialized with other sendRequest and
     * fetchResponse calls.
     */
    public synchronized <V extends ModuleBean> void sendRequest(final IpcRequest<V> req) {
        if (remoteService != null) {
            LogUtils.d("BaseCommunication", "sendDataToModule, IPC request=", req);
            try {
                // The volatile field is copied into a local so that the null check and the call
                // use the same reference.
                ModuleManagerAidl service = remoteService;
                if (service != null) {
                    // dispatch returns nothing; a RemoteException is only logged and the request
                    // is dropped.
                    service.dispatch(req);
                }
            } catch (RemoteException e) {
                LogUtils.e("BaseCommunication", "sendDataToModule IPC failed ! error=", e);
            }
        }
    }

    public synchronized  <V extends ModuleBean> IpcResponse fetchResponse(final IpcRequest<V> req) {
        if (remoteService != null) {
            LogUtils.d("BaseCommunication", "getDataFromModule, IPC request=", req);
            try {
                ModuleManagerAidl service = remoteService;
                if (service != null) {
                    // This call blocks until HostService.call returns. The method returns null
                    // when disconnected or after a RemoteException, so callers must handle null.
                    return service.call(req);
                }
            } catch (RemoteException e) {
                LogUtils.e("BaseCommunication", "getDataFromModule IPC failed ! error=", e);
            }
        }
        return null;
    }

    public interface OnConnectedListener {
        public void onConnected();
    }
}
