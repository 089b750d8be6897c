/*
 * Sits in front of the remote Nearby engine service. Each INearbyEngineService method takes lock,
 * makes sure a connected service exists, then forwards the call to it. As the connector's
 * notifier, onConnected stores the service, initialises it with this client's binder and auth
 * info, wakes threads waiting in ensureServiceAvailable, and has the NearbyConnectionState restore
 * sessions. onDisconnected clears the service and tells the state object. ensureServiceAvailable
 * fails first when an HMS update is needed. Otherwise, off the main thread, it asks the connector
 * for an intent and waits up to 20 seconds on lock before failing with status 8.
 */
package com.huawei.hms.nearby;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.support.api.client.Status;

import java.util.List;

public class NearbyServiceProxy
        implements INearbyEngineService, NearbyServiceConnector.ServiceConnectionNotify {

    public AppAuthInfo authInfo;

    public NearbyConnectionState engine;

    public Context context;

    /**
     * Binder that identifies this client to the remote service; it is passed to initEngine on
     * every connection.
     */
    public final IBinder clientBinder = new Binder();

    /**
     * Set in onConnected and cleared in onDisconnected, both under lock. The forwarding methods
     * read it only after ensureServiceAvailable.
     */
    public INearbyEngineService nearbyService = null;

    public final Object lock = new Object();

    public NearbyServiceProxy(Context context, AppAuthInfo authInfo) {
        this.authInfo = authInfo;
        this.context = context;
        this.engine = new NearbyConnectionState(context, this);
    }

    public NearbyConnectionState getEngine() {
        return engine;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onDisconnected() {
        synchronized (lock) {
            try {
                if (nearbyService != null) {
                    // Called on the old service before the reference is cleared. A RemoteException
                    // is only logged, and the reference is cleared either way.
                    nearbyService.registerBinder(clientBinder);
                }
            } catch (RemoteException e) {
                NearbyLog.debug("NearbyServiceProxy", "unregisterClient error, " + e.getMessage());
            }
            nearbyService = null;
        }
        // Runs after lock is released.
        engine.onServiceDisconnected();
    }

    @Override
    public void onConnected(INearbyEngineService service) {
        synchronized (lock) {
            try {
                nearbyService = service;
                // If initEngine throws, nearbyService stays set but notifyAll is skipped. Waiters
                // then sleep until the 20000 ms timeout and continue, because the service is
                // non-null.
                nearbyService.initEngine(clientBinder, authInfo);
                lock.notifyAll();
                NearbyLog.debug("NearbyServiceProxy", "get service right, notifyAll wait.");
            } catch (RemoteException e) {
                NearbyLog.error("NearbyServiceProxy", "registerClient error, " + e.getMessage());
            }
        }
        // Runs after lock is released, so restoring sessions does not hold this lock.
        engine.restoreSessions();
    }

    @Override
    public void initEngine(IBinder iBinder, AppAuthInfo appAuthInfo) throws RemoteException {

    }

    public final void ensureServiceAvailable() throws RemoteStatusException {
        synchronized (lock) {
            try {
                // The update check comes before any connection attempt. It fails with status 8
                // when the update flow started, or with status 10 when there was no current
                // activity.
                if (HmsAvailabilityChecker.getInstance().isHmsUpdateNeeded(context)) {
                    NearbyLog.debug("NearbyServiceProxy", "Need update Hms core.");
                    boolean res = HmsAvailabilityChecker.getInstance().requestHmsUpdate(context, code -> {
                        NearbyLog.debug("NearbyServiceProxy", "update hms is " + (code == 0));
                    });
                    if (res) {
                        throw new RemoteStatusException(new Status(8, "Need update HMS Framework."));
                    }
                    throw new RemoteStatusException(new Status(10,
                            "update failed, because no activity incoming, can't pop update page"));
                }
                if (nearbyService == null) {
                    NearbyLog.debug("NearbyServiceProxy", "binder null, start to wait.");
                    // Waiting on the main thread is refused with status 10. ServiceConnection
                    // callbacks and the posted fetch both run on that thread, so blocking it would
                    // stop them from running.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        throw new RemoteStatusException(new Status(10, "can't call this api on ui thread."));
                    } else {
                        NearbyServiceConnector.getInstance(context).requestIntent();
                        // wait releases lock, including the hold taken by the calling forwarding
                        // method, so onConnected can acquire it and call notifyAll. The wait ends
                        // on that notification or after 20000 ms.
                        lock.wait(20000);
                    }
                }
            } catch (InterruptedException e) {
                // Interruption is only logged; the null check below still decides the outcome.
                NearbyLog.debug("NearbyServiceProxy", "Syn Check Service Status InterruptedException");
            }
            // Fails with status 8 whenever the wait ended without a service.
            if (nearbyService == null) {
                throw new RemoteStatusException(new Status(8, "can't get Nearby Service."));
            }
        }
    }

    @Override
    public int registerListener(String tag, IDataCallback listener) throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_CONN][SDK]acceptConnect(), endpointId=" + tag);
            ensureServiceAvailable();
            // Each forwarding method holds lock across the check and the remote call. This stops
            // onDisconnected from clearing nearbyService in between, and makes calls through this
            // proxy run one at a time.
            return nearbyService.registerListener(tag, listener);
        }
    }

    @Override
    public void unregisterListener(String endpointId) throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_CONN][SDK]disconnect(), endpointId=" + endpointId);
            ensureServiceAvailable();
            nearbyService.unregisterListener(endpointId);
        }
    }

    @Override
    public int startDiscovery(String serviceId, String queryString, IConnectCallback callback)
            throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_CONN][SDK]requestConnect(), endpointId=" + queryString);
            ensureServiceAvailable();
            return nearbyService.startDiscovery(serviceId, queryString, callback);
        }
    }

    @Override
    public int queryEngine(String id) throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_CONN][SDK]rejectConnect(), endpointId=" + id);
            ensureServiceAvailable();
            return nearbyService.queryEngine(id);
        }
    }

    @Override
    public void stopAll() throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_CONN][SDK]disconnectAll()");
            ensureServiceAvailable();
            nearbyService.stopAll();
        }
    }

    @Override
    public int startBroadcast(String primaryDeviceName, String serviceId, IConnectCallback callback,
                              BroadcastOption option)
            throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_DISC][SDK]startBroadcasting(), serviceId=" + serviceId);
            ensureServiceAvailable();
            return nearbyService.startBroadcast(primaryDeviceName, serviceId, callback, option);
        }
    }

    @Override
    public void stopBroadcast(String serviceId) throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_DISC][SDK]stopBroadcasting(), serviceId=" + serviceId);
            ensureServiceAvailable();
            nearbyService.stopBroadcast(serviceId);
        }
    }

    @Override
    public int startScan2(String serviceId, IScanEndpointCallback callback, ScanOption option)
            throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_DISC][SDK]startScan(), serviceId=" + serviceId);
            ensureServiceAvailable();
            return nearbyService.startScan2(serviceId, callback, option);
        }
    }

    @Override
    public void stopScan2(String serviceId) throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_DISC][SDK]stopScan(), serviceId=" + serviceId);
            ensureServiceAvailable();
            nearbyService.stopScan2(serviceId);
        }
    }

    @Override
    public int sendData2(List<String> id, Data data) throws RemoteException {
        synchronized (lock) {
            // data.getId() is read for logging before the service check, so null data throws
            // NullPointerException before any connection attempt.
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_TRANS][SDK]sendData(), dataId=" + data.getId());
            ensureServiceAvailable();
            return nearbyService.sendData2(id, data);
        }
    }

    @Override
    public int queryStatus(long dataId) throws RemoteException {
        synchronized (lock) {
            NearbyLog.info("NearbyServiceProxy", "[NEARBY_TRANS][SDK]cancelDataTransfer(), dataId=" + dataId);
            ensureServiceAvailable();
            return nearbyService.queryStatus(dataId);
        }
    }

    @Override
    public void registerBinder(IBinder riderId) throws RemoteException {
    }
}
