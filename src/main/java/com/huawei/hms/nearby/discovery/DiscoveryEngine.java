package com.huawei.hms.nearby.discovery;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.nearby.transfer.DataCallback;

/**
 * Discovery engine.
 */
public abstract class DiscoveryEngine {
    /**
     * Requests a connection to a endpointId.
     *
     * @param endpointName The name of the local endpoint.
     * @param endpointId The endpointId to connect to.
     * @param connectionCallbackHandler Callbacks for connectionCallback.
     * @return Status task.
     */
    public abstract Task<Void> requestConnect(String endpointName, String endpointId,
        ConnectCallback connectionCallbackHandler);

    /**
     * Accepts an incoming connection.
     *
     * @param endpointId The endpointId whose connection we're accepting.
     *   This should be a endpointId that requested a connect.
     * @param receivedDataHandler Callbacks for payloads we receive from this connection.
     * @return Status task.
     */
    public abstract Task<Void> acceptConnect(String endpointId, DataCallback receivedDataHandler);

    /**
     * reject an incoming connection.
     *
     * @param endpointId The endpointId whose connection we're rejecting. This should be a
     *   endpointId that requested a connect.
     * @return Status task.
     */
    public abstract Task<Void> rejectConnect(String endpointId);

    /**
     * Starts discovering endpoints to connect to.
     *
     * @param serviceId The id of the service being discovered.
     * @param serviceCallbackHandler Callbacks for discoveryServiceCallback.
     * @param discoveryOption Options for discovery.
     * @return Status task.
     */
    public abstract Task<Void> startScan(String serviceId, ScanEndpointCallback serviceCallbackHandler, ScanOption discoveryOption);

    /**
     * Stops discovering.
     */
    public abstract void stopScan();

    /**
     * Starts advertising connect.
     *
     * @param name The name of the device advertising.
     * @param serviceId The id of the service being advertised.
     * @param connectionCallbackHandler Callbacks for connectionCallback.
     * @param advertisingOption A broadcastOption for advertising the connect.
     * @return Status task.
     */
    public abstract Task<Void> startBroadcasting(String name, String serviceId,
        ConnectCallback connectionCallbackHandler, BroadcastOption advertisingOption);

    /**
     * Stops advertising.
     */
    public abstract void stopBroadcasting();

    /**
     * Disconnects from the given endpointId.
     *
     * @param endpointId The endpointId this endpoint was connected to.
     */
    public abstract void disconnect(String endpointId);

    /**
     * Disconnects from all currently connected endpoints.
     */
    public abstract void disconnectAll();

}
