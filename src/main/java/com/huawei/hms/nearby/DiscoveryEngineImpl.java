/*
 * Implements the discovery API by checking arguments, wrapping user callbacks so that remote
 * events reach the shared callback handler, and running each remote call inside
 * NearbyTasks.checkAndRun with the context and a mode of 0 or 1. A nonzero status from the service
 * becomes an ApiException carrying StatusCode's message. When engine is a NearbyServiceProxy,
 * successful starts are also recorded in its inner engine, and stop or disconnect calls clear that
 * state there. requestConnect blocks its task on the shared lock until its ConnectCallbackWrapper
 * reports a result or 30 s pass.
 */
package com.huawei.hms.nearby;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.DiscoveryEngine;
import com.huawei.hms.nearby.discovery.ScanEndpointCallback;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.DataCallback;
import com.huawei.hms.support.api.client.Status;

import java.util.concurrent.TimeUnit;

public class DiscoveryEngineImpl extends DiscoveryEngine {
    /**
     * One monitor for every ConnectCallbackWrapper built here, so concurrent connect requests wake
     * each other and each must recheck its own code.
     */
    public final Object lock = new Object();

    /**
     * Placeholder that requestConnect puts in its wrapper's code until onConnectResult replaces it.
     */
    private static final int NO_RESULT = Integer.MIN_VALUE;

    public INearbyEngineService engine;

    public DiscoveryEngineCallbackHandler permissionHelper;

    public Context context;

    public DiscoveryEngineImpl(Context context) {
        this.context = context;
        // The service proxy is taken once here, so every call on this instance goes to the same
        // engine object.
        engine = NearbyServiceConnector.getInstance(context).getProxy();
        permissionHelper = DiscoveryEngineCallbackHandler.getInstance();
    }

    @Override
    public Task<Void> acceptConnect(final String endpointId, final DataCallback callback) {
        Preconditions2.checkNotNull(endpointId);
        Preconditions2.checkNotNull(callback);
        NearbyLog.debug("DiscoveryEngine", "call acceptConnect");
        final DataCallbackWrapper dataCallbackWrapper = new DataCallbackWrapper(permissionHelper,
            callback);
        // The wrapper is built before the task runs, so the same instance is registered remotely
        // and with the proxy's inner engine.
        return NearbyTasks.checkAndRun(context, 0,
            () -> acceptConnectTask(endpointId, dataCallbackWrapper));
    }

    private Void acceptConnectTask(String endpointId, DataCallbackWrapper dataCallbackWrapper)
        throws Exception {
        // The remote listener is registered first; the inner engine learns of the callback only
        // after a zero status.
        int statusCode = engine.registerListener(endpointId, dataCallbackWrapper);
        if (statusCode != 0) {
            throw new ApiException(new Status(statusCode, StatusCode.getStatusCode(statusCode)));
        }
        if (engine instanceof NearbyServiceProxy) {
            ((NearbyServiceProxy) engine).getEngine().addTransferCallback(endpointId, dataCallbackWrapper);
        }
        return null;
    }

    @Override
    public void disconnect(final String endpointId) {
        Preconditions2.checkNotNull(endpointId);
        NearbyLog.debug("DiscoveryEngine", "call disconnect");
        NearbyTasks.checkAndRun(context, 0, () -> disconnectTask(endpointId));
    }

    private Object disconnectTask(String endpointId) throws Exception {
        // Only RemoteException is caught and logged, after which the task still completes with
        // null; other exceptions are not caught here.
        try {
            engine.unregisterListener(endpointId);
            if (engine instanceof NearbyServiceProxy) {
                ((NearbyServiceProxy) engine).getEngine().removeConnection(endpointId);
            }
        } catch (RemoteException e) {
            NearbyLog.error("DiscoveryEngine", e.getMessage());
        }
        return null;
    }

    @Override
    public void disconnectAll() {
        NearbyLog.debug("DiscoveryEngine", "call disconnectAll");
        NearbyTasks.checkAndRun(context, 0, this::disconnectAllTask);
    }

    private Object disconnectAllTask() throws Exception {
        try {
            // The inner engine's state is cleared only if stopAll returns without throwing.
            engine.stopAll();
            if (engine instanceof NearbyServiceProxy) {
                ((NearbyServiceProxy) engine).getEngine().clearState();
            }
        } catch (RemoteException e) {
            NearbyLog.error("DiscoveryEngine", e.getMessage());
        }
        return null;
    }

    @Override
    public Task<Void> rejectConnect(final String endpointId) {
        Preconditions2.checkNotNull(endpointId);
        NearbyLog.debug("DiscoveryEngine", "call rejectConnect");
        return NearbyTasks.checkAndRun(context, 0, () -> {
            // Only the returned status matters: zero completes the task with null, and any other
            // value fails it.
            int statusCode = engine.queryEngine(endpointId);
            if (statusCode != 0) {
                throw new ApiException(new Status(statusCode, StatusCode.getStatusCode(statusCode)));
            }
            return null;
        });
    }

    @Override
    public Task<Void> requestConnect(final String service, final String endpointName,
                                  final ConnectCallback callback) {
        Preconditions2.checkNotNull(service);
        Preconditions2.checkNotNull(endpointName);
        Preconditions2.checkNotNull(callback);
        NearbyLog.debug("DiscoveryEngine", "call requestConnect");
        final ConnectCallbackWrapper connectCallbackWrapper = new ConnectCallbackWrapper(
            permissionHelper, callback, lock);
        return NearbyTasks.checkAndRun(context, 0,
            () -> requestConnectTask(service, endpointName, connectCallbackWrapper));
    }

    private Void requestConnectTask(String service, String endpointName,
                                    ConnectCallbackWrapper connectCallbackWrapper) throws Exception {
        // Set before the remote call, so a result that arrives even before the wait replaces it.
        connectCallbackWrapper.statusCode = NO_RESULT;
        // A nonzero code here fails the task at once, without waiting for a result.
        int statusCode = engine.startDiscovery(service, endpointName, connectCallbackWrapper);
        if (statusCode != 0) {
            throw new ApiException(new Status(statusCode, StatusCode.getStatusCode(statusCode)));
        }
        if (engine instanceof NearbyServiceProxy) {
            ((NearbyServiceProxy) engine).getEngine().addRequestCallback(endpointName, connectCallbackWrapper);
        }
        // Blocks the task thread for up to 30000 ms (30 s) in all until onConnectResult has stored
        // this request's code. Other requests' results wake the shared lock too, so it waits again.
        synchronized (lock) {
            NearbyLog.debug("DiscoveryEngine", "start wait request result");
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(30000L);
            long remaining = 30000L;
            // The remaining > 0 test matters because wait(0) would block with no time limit.
            // Example: if another request's result wakes this thread 12000 ms in, remaining drops
            // to about 18000 and the loop waits again; under 1 ms left truncates to 0 and ends the
            // loop.
            while (connectCallbackWrapper.getStatusCode() == NO_RESULT && remaining > 0) {
                lock.wait(remaining);
                remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            }
        }
        // onConnectResult stores the code before taking the lock, so the value written is visible
        // here after waking. With no result within the 30 s the request fails with -1.
        statusCode = connectCallbackWrapper.getStatusCode();
        if (statusCode == NO_RESULT) {
            statusCode = -1;
        }
        if (statusCode != 0) {
            throw new ApiException(new Status(statusCode, StatusCode.getStatusCode(statusCode)));
        }
        return null;
    }

    @Override
    public Task<Void> startBroadcasting(final String service, final String endpointName,
                                     final ConnectCallback callback,
                                     final BroadcastOption broadcastOption) {
        Preconditions2.checkNotNull(service);
        Preconditions2.checkNotNull(endpointName);
        Preconditions2.checkNotNull(callback);
        Preconditions2.checkNotNull(broadcastOption);
        NearbyLog.debug("DiscoveryEngine", "call startBroadcasting");
        final ConnectCallbackWrapper connectCallbackWrapper = new ConnectCallbackWrapper(
            permissionHelper, callback, lock);
        // Mode 1 is passed to checkAndRun here and in startScan, while the other methods use 0.
        return NearbyTasks.checkAndRun(context, 1,
            () -> startBroadcastTask(service, endpointName, connectCallbackWrapper, broadcastOption,
                callback));
    }

    private Void startBroadcastTask(String service, String endpointName,
                                    ConnectCallbackWrapper connectCallbackWrapper,
                                    BroadcastOption broadcastOption, ConnectCallback callback)
        throws Exception {
        int statusCode = engine
            .startBroadcast(service, endpointName, connectCallbackWrapper, broadcastOption);
        if (statusCode != 0) {
            throw new ApiException(new Status(statusCode, StatusCode.getStatusCode(statusCode)));
        }
        // The original callback, not the wrapper, is handed to the inner engine along with the
        // same service, name and option.
        if (engine instanceof NearbyServiceProxy) {
            ((NearbyServiceProxy) engine).getEngine()
                .startBroadcasting(service, endpointName, callback, broadcastOption);
        }
        return null;
    }

    @Override
    public Task<Void> startScan(final String service, final ScanEndpointCallback callback,
                             final ScanOption scanOption) {
        Preconditions2.checkNotNull(service);
        Preconditions2.checkNotNull(callback);
        Preconditions2.checkNotNull(scanOption);
        // The wrapper is built before the task is queued, so it exists even if checkAndRun never
        // runs the task.
        final ScanEndpointCallbackWrapper scanCallbackWrapper = new ScanEndpointCallbackWrapper(
            permissionHelper, callback);
        NearbyLog.debug("DiscoveryEngine", "call startScan");
        return NearbyTasks.checkAndRun(context, 1,
            () -> startScanTask(service, scanCallbackWrapper, scanOption, callback));
    }

    private Void startScanTask(String service, ScanEndpointCallbackWrapper scanCallbackWrapper,
                               ScanOption scanOption, ScanEndpointCallback callback)
        throws Exception {
        // The proxy's inner engine stores the scan only after the remote start reports zero.
        int statusCode = engine.startScan2(service, scanCallbackWrapper, scanOption);
        if (statusCode != 0) {
            throw new ApiException(new Status(statusCode, StatusCode.getStatusCode(statusCode)));
        }
        if (engine instanceof NearbyServiceProxy) {
            ((NearbyServiceProxy) engine).getEngine().startScanning(service, callback, scanOption);
        }
        return null;
    }

    @Override
    public void stopBroadcasting() {
        NearbyLog.debug("DiscoveryEngine", "call stopBroadcasting");
        // Fire and forget: the Task from checkAndRun is dropped, so callers cannot observe a
        // failure.
        NearbyTasks.checkAndRun(context, 0, this::stopBroadcastTask);
    }

    private Object stopBroadcastTask() throws Exception {
        try {
            // The inner engine stops broadcasting only if the remote stop call did not throw.
            engine.stopBroadcast("nearby");
            if (engine instanceof NearbyServiceProxy) {
                ((NearbyServiceProxy) engine).getEngine().stopBroadcasting();
            }
        } catch (RemoteException e) {
            NearbyLog.error("DiscoveryEngine", e.getMessage());
        }
        return null;
    }

    @Override
    public void stopScan() {
        NearbyLog.debug("DiscoveryEngine", "call stopScan");
        NearbyTasks.checkAndRun(context, 0, this::stopScanTask);
    }

    private Object stopScanTask() throws Exception {
        try {
            // As with stopBroadcastTask, failures surface only as a log line.
            engine.stopScan2("nearby");
            if (engine instanceof NearbyServiceProxy) {
                ((NearbyServiceProxy) engine).getEngine().stopScanning();
            }
        } catch (RemoteException e) {
            NearbyLog.error("DiscoveryEngine", e.getMessage());
        }
        return null;
    }
}
